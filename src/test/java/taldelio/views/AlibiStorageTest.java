/*
 * Covers three parts of alibi storage. Weighings are stored in a CSV file and shown in
 * AlibiStorageView with a signature check. AlibiDownloadLog keeps an encrypted log of updates,
 * with a running counter. AlibiUpdater checks for, asks about and installs versions that a shell
 * stub publishes. The tests change sibling directories and files on disk and restore them, and
 * they rely on StationTestCase's shared app, its recorded dialogs and the preset answer.
 */
package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import taldelio.ApiConnection;
import taldelio.ApplicationStartTest;
import taldelio.Core;
import taldelio.StationTestCase;
import taldelio.model.AlibiDownloadLogEntry;
import taldelio.model.Ride;
import taldelio.services.AlibiDownloadLog;
import taldelio.services.AlibiUpdater;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;

public class AlibiStorageTest extends StationTestCase {
	Core core = Core.getInstance();

	/**
	 * Reads the model's last row rather than the view's, so sorting in the table cannot change
	 * which entry is returned.
	 */
	static Object lastRow(JTable table, int column) {
		return table.getModel().getValueAt(table.getModel().getRowCount() - 1, column);
	}

	@Test
	public void weighingsStoredWithTheirSignatureChecked() throws Exception {
		// Packs one item through the API so that a new weighing reaches the storage.
		useStation("2", "21");
		core.current_ride = new Ride();
		core.current_ride.id = "201";
		assertTrue(ApiConnection.getRide());
		assertTrue(ApiConnection.attachBoxToDelivery("4000000003010", "2001"));
		core.current_item = core.current_delivery.order.itemToPack();
		assertTrue(ApiConnection.updateLineItem(core.current_item, 1000f, 5, false, 1.5f, 0.5f, 1f));
		assertTrue(core.current_delivery.order.line_items[0].packed_at != null);

		app.openAlibiStorageView();
		JTable table = ((AlibiStorageView) app.getContentPane()).entriesTable;
		// Columns 3, 7 and 8 hold the product name, the weight and the validity.
		assertEquals("Apples", lastRow(table, 3));
		assertEquals(core.weightFormater.format(1f), lastRow(table, 7));
		assertEquals(label("alibi_storage_valid"), lastRow(table, 8));

		Path stored = new File("../dr_schmidt_alibi_storage/alibi_entries.csv").toPath();
		List<String> lines = Files.readAllLines(stored, StandardCharsets.UTF_8);
		String entry = lines.get(lines.size() - 1);
		// Editing a field of the last stored row without signing it again must make the view
		// report it as invalid. The original line is written back afterwards.
		lines.set(lines.size() - 1, entry.replace(";Apples;", ";Pears;"));
		Files.write(stored, lines, StandardCharsets.UTF_8);
		app.openAlibiStorageView();
		table = ((AlibiStorageView) app.getContentPane()).entriesTable;
		assertEquals(label("alibi_storage_invalid"), lastRow(table, 8));
		lines.set(lines.size() - 1, entry);
		Files.write(stored, lines, StandardCharsets.UTF_8);
	}

	@Test
	public void updateLogKeptEncryptedAndSignedItsCounterGoesOn() throws Exception {
		List<String[]> before = new AlibiDownloadLog().loadEntriesArray();
		// The first column holds a running counter. Two new entries must raise it by two, even
		// though both are built with an empty id.
		long counter = Long.parseLong(before.get(before.size() - 1)[0]);
		assertTrue(new AlibiDownloadLog().storeEntry(new AlibiDownloadLogEntry("", "2026-12-18 10:00:00", "first", "")));
		// A text containing a comma and a percent sign must come back unchanged from the CSV.
		assertTrue(new AlibiDownloadLog().storeEntry(new AlibiDownloadLogEntry("", "2026-12-18 10:00:01", "second, 100% done", "")));

		List<String[]> after = new AlibiDownloadLog().loadEntriesArray();
		assertEquals(before.size() + 2, after.size());
		assertEquals(Arrays.asList(Long.toString(counter + 2), "2026-12-18 10:00:01", "second, 100% done", label("alibi_storage_valid")),
				Arrays.asList(after.get(after.size() - 1)).subList(0, 4));
		// Setting up the log again over an existing one keeps every entry.
		assertTrue(new AlibiDownloadLog().setUpLog());
		assertEquals(after.size(), new AlibiDownloadLog().loadEntriesArray().size());
		// On disk the log exists only as an encrypted zip, with no plain CSV left beside it.
		assertTrue(new ZipFile("../log/alibi_update_log.zip").isEncrypted());
		assertFalse(new File("../log/alibi_update_log.csv").exists());

		AlibiDownloadLogEntry altered = new AlibiDownloadLogEntry("7", "2026-12-18 10:00:02", "text", "");
		altered.updateSignature();
		assertTrue(altered.isValid());
		altered.text = "other text";
		// Changing the text after signing makes toArray report the entry as invalid in its fourth
		// column.
		assertEquals(label("alibi_storage_invalid"), altered.toArray()[3]);
	}

	/**
	 * Runs the stub script to publish the given version into the station directory; a non-zero
	 * exit fails the test.
	 */
	static void publish(String version) throws Exception {
		Process publish = new ProcessBuilder("bash", System.getProperty("basedir") + "/stubs/station.sh", "publish",
				System.getProperty("station.dir"), version).inheritIO().start();
		assertEquals(0, publish.waitFor());
	}

	static String lastLogEntry() throws Exception {
		// Reads through Core's updater; column 2 of the log is the entry text.
		List<String[]> log = core().alibiUpdater.alibiDownloadLog.loadEntriesArray();
		return log.get(log.size() - 1)[2];
	}

	static Core core() {
		return Core.getInstance();
	}

	@Test
	public void aFailedUpdateIsLoggedAsOneAndAMissingStorageHasNoUpdate() throws Exception {
		File origin = new File("../alibi_update_server.git"), away = new File("../alibi_update_server.away");
		// With the update server's repository renamed away, the update fails. It is renamed back
		// straight after the call, before any assertion can fail and leave it missing.
		assertTrue(origin.renameTo(away));
		dialogs.clear();
		core.alibiUpdater.startUpdate();
		assertTrue(away.renameTo(origin));
		// The failure produces exactly one dialog and one log entry.
		assertEquals(Arrays.asList(label("alibi_log_end_update_failure")), dialogs);
		assertEquals(label("alibi_log_end_update_failure"), lastLogEntry());

		File storage = new File("../dr_schmidt_alibi_storage"), moved = new File("../dr_schmidt_alibi_storage.away");
		assertTrue(storage.renameTo(moved));
		AlibiUpdater updater = new AlibiUpdater();
		assertTrue(moved.renameTo(storage));
		// This updater was built while the storage directory was missing, and it reports no update
		// even though the directory is back.
		assertFalse(updater.checkUpdate());
		updater.writeLogEntry(label("alibi_log_check_update_by_system"));
		assertEquals(label("alibi_log_check_update_by_system"), lastLogEntry());
	}

	@Test
	public void updateCheckedThenDeclinedOrInstalled() throws Exception {
		dialogs.clear();
		app.openAlibiDownloadView();
		// Opening the download view when nothing new is published checks without showing any
		// dialog.
		assertTrue(dialogs.isEmpty());
		assertEquals(label("alibi_log_check_update_by_system"), lastLogEntry());

		// A version taken from the current time differs from any published in earlier runs.
		String version = "2." + System.currentTimeMillis();
		publish(version);
		// Answering no to the question leaves the installed version unchanged.
		answer = JOptionPane.NO_OPTION;
		app.openAlibiDownloadView();
		assertEquals(Arrays.asList(label("alibi_log_update_question")), dialogs);
		assertEquals(label("alibi_log_check_update_no"), lastLogEntry());
		assertFalse(version.equals(core.alibi_storage_version));

		dialogs.clear();
		answer = JOptionPane.YES_OPTION;
		AlibiDownloadView view = (AlibiDownloadView) app.getContentPane();
		click(view, label("alibi_log_update_check_update"));
		// Answering yes shows the question and then the success dialog. The log gets the success
		// text plus the version, and both the version and the storage id are saved to the settings
		// file.
		assertEquals(Arrays.asList(label("alibi_log_update_question"), label("alibi_log_end_update_successfull")), dialogs);
		assertEquals(label("alibi_log_end_update_successfull") + " " + version, lastLogEntry());
		assertEquals(core.alibiUpdater.alibiDownloadLog.loadEntriesArray().size(), view.entriesTable.getRowCount());
		assertEquals(version, core.alibi_storage_version);
		assertEquals(core.getAlibiStorageId(), ApplicationStartTest.settingsFile().getProperty("alibi_storage_software_id"));
		assertEquals(version, ApplicationStartTest.settingsFile().getProperty("alibi_storage_software_version"));

		dialogs.clear();
		click(view, label("alibi_log_update_check_update"));
		// A second check straight after installing finds nothing new, and this is logged under the
		// check-failure label.
		assertEquals(Arrays.asList(label("alibi_log_update_no_update")), dialogs);
		assertEquals(label("alibi_log_check_update_failure"), lastLogEntry());
	}
}
