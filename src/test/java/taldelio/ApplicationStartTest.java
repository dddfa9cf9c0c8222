/*
 * Start-up test. It writes a known balance_name into the real settings file, keeping the other
 * entries, and builds the Application as main does. It then checks that the login view is shown,
 * the setting was read, and the alibi download log and storage version were set up. Last, it
 * checks that setProperty writes through to the file. It only holds if Core has not yet been
 * created in this JVM, because Core reads the settings once, in its constructor.
 */
package taldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import taldelio.views.LoginView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class ApplicationStartTest {

	/**
	 * Reads the file directly, bypassing Core, so assertions see what is on disk.
	 */
	public static Properties settingsFile() throws IOException {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader(Core.settingsFilename)) {
			settings.load(reader);
		}
		return settings;
	}

	@Test
	public void startOpensTheLoginWithSettingsAndTheUpdateLogSetGoing() throws IOException {
		// Existing settings are loaded and only balance_name is changed, so the test keeps the
		// other keys in the file.
		Properties settings = new File(Core.settingsFilename).exists() ? settingsFile() : new Properties();
		settings.setProperty("balance_name", "balance_at_start");
		try (FileWriter writer = new FileWriter(Core.settingsFilename)) {
			settings.store(writer, null);
		}

		Application application = new Application();

		assertTrue(application.getContentPane() instanceof LoginView);
		assertEquals("balance_at_start", Core.getInstance().balance_name);
		// The path is relative to the working directory, one level above it.
		assertTrue(new File("../log/alibi_update_log.zip").exists());
		assertFalse(Core.getInstance().alibiUpdater.alibiDownloadLog.loadEntriesArray().isEmpty());
		assertFalse(Core.getInstance().alibi_storage_version.isEmpty());

		Core.getInstance().setProperty("balance_name", "balance_2");
		assertEquals("balance_2", settingsFile().getProperty("balance_name"));
	}
}
