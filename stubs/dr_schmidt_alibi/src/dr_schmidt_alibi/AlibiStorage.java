/*
 * Stand-in for the certified alibi storage software (outside code that no registry serves): keeps
 * every weighing, in order with a counter, in a file of its storage folder, so that it outlives the
 * program; its version stands in that folder, which its update server updates through git.
 */
package dr_schmidt_alibi;

import dr_schmidt_alibi.model.AlibiEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AlibiStorage {
	File folder = new File("../dr_schmidt_alibi_storage");
	File entriesFile = new File(folder, "alibi_entries.csv");
	File versionFile = new File(folder, "version.properties");

	public synchronized Boolean storeEntry(AlibiEntry entry) {
		try {
			entry.fields[0] = Integer.toString(loadEntries().size() + 1);
			entry.updateSignature();
			Files.write(entriesFile.toPath(), (entry.toLine() + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public synchronized List<AlibiEntry> loadEntries() throws IOException {
		List<AlibiEntry> entries = new ArrayList<AlibiEntry>();
		if (entriesFile.exists()) {
			for (String line : Files.readAllLines(entriesFile.toPath(), StandardCharsets.UTF_8)) {
				if (!line.isEmpty()) {
					entries.add(AlibiEntry.fromLine(line));
				}
			}
		}
		return entries;
	}

	public String getVersion() {
		Properties version = new Properties();
		try (InputStream in = new FileInputStream(versionFile)) {
			version.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return version.getProperty("version", "");
	}

	// the software's id is the SHA-256 hash of its version file
	public String getSoftwareId() {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(versionFile.toPath()));
			return String.format("%064x", new BigInteger(1, hash)).substring(0, 16);
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
}
