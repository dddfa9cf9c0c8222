/*
 * Keeps a numbered, semicolon-separated log that lives between calls only inside an AES-encrypted
 * zip archive. Every operation first extracts the archive into ../log/, works on the plain CSV,
 * and then either re-zips and deletes it (writes) or just deletes it (reads), so the plain copy
 * should not outlive a call. storeEntry numbers each entry by continuing from the last counter
 * found in the log, and writeLine does the extract, append and re-zip cycle. setUpLog makes sure
 * an archive exists and seeds it with a first-install entry when it holds no rows.
 */
package taldelio.services;

import taldelio.Core;
import taldelio.model.AlibiDownloadLogEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class AlibiDownloadLog {
	static String storagePath = "../log/";
	static String storageFilename = "../log/alibi_update_log.csv";
	static String storageZipFilename = "../log/alibi_update_log.zip";
	static File storageFile = new File(storageFilename);
	static File storageZipFile = new File(storageZipFilename);
	/**
	 * Rows with fewer than four semicolon-separated fields are skipped by both readers.
	 */
	private static int numberOfElements = 4;
	FileWriter fw;
	BufferedWriter bw;
	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Date threeMonthAgo;
	/**
	 * Zero means the counter has not yet been read from the log in this instance.
	 */
	long currentCounter = 0;

	public AlibiDownloadLog() {
		
	}

	public Boolean storeEntry(AlibiDownloadLogEntry entry) {

		// The first store reads the last counter from the log; if that log holds rows ending at
		// 41, the new entry gets 42, and an empty or unreadable log makes numbering start at 1.
		if (currentCounter == 0) {
			try {
				currentCounter = currentCounter();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		currentCounter = currentCounter + 1;
		// The counter replaces the entry's first field before the signed line is built, so callers
		// pass an empty counter.
		entry.counter = Long.toString(currentCounter);
		return writeLine(entry.lineWithSignature());
	}

	/**
	 * Returns true only when the archive extracts and yields the plain file, which is then removed
	 * again.
	 */
	public Boolean checkLog() {
		if (openLog()) {
			if (storageFile.exists()) {
				storageFile.delete();
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * Extracts only an encrypted archive, using the password held by Core; an unencrypted or
	 * unopenable archive returns false without extracting.
	 */
	private Boolean openLog() {
		ZipFile zipFile;

		try {
			zipFile = new ZipFile(storageZipFilename);
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}
		try {
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(Core.getInstance().zip_password);
			} else {
				return false;
			}
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}
		try {
			zipFile.extractAll(storagePath);
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * Adds the plain CSV to the archive with maximum deflate compression and 256-bit AES, using
	 * the same Core password that openLog reads with.
	 */
	private Boolean closeLog() {

		ZipParameters zipParameters = new ZipParameters();

		zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
		zipParameters.setEncryptFiles(true);
		zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		zipParameters.setPassword(Core.getInstance().zip_password);

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(storageZipFilename);
		} catch (ZipException e) {
			e.printStackTrace();
			return false;

		}

		try {
			zipFile.addFile(storageFile, zipParameters);
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private Boolean writeLine(String line) {

		if (openLog()) {
			// After a successful extraction the old archive is deleted so closeLog builds a fresh
			// one instead of adding to it; if extraction fails the archive stays and the file is
			// added to it.
			storageZipFile.delete();
		}
		try {
			fw = new FileWriter(storageFilename, true);

			fw.write(line + "\n");
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (closeLog()) {
			// Success needs both the re-zip and the removal of the plain copy.
			if (storageFile.delete()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Extracts the archive if it can, creates the plain file if absent, re-zips it, and then
	 * writes a first-install entry when the log has no valid rows.
	 */
	public Boolean setUpLog() {
		
		if (openLog()) {
			storageZipFile.delete();
		}
		try {
			fw = new FileWriter(storageFilename, true);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		if (closeLog()) {
			if (storageFile.delete()) {
				
				try {
					// loadEntriesArray extracts the freshly written archive again to count its
					// rows.
					if(loadEntriesArray().size()==0) {
						AlibiDownloadLogEntry logEntry = new AlibiDownloadLogEntry("",getCurrentTimeStamp(),ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_first_install"),"");
						storeEntry(logEntry);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				
				return true;
			}
			else {
				return false;
			}
			
		}
		else {
			return false;
		}
		
	}

	/**
	 * Scans every row, keeps the last one with at least four fields and parses its first field as
	 * the counter; a last row starting "12;" gives 12, no valid rows give 0.
	 */
	public Long currentCounter() throws IOException {
		if (!openLog()) {
			try {
				// When extraction fails an empty plain file is created so the reader below finds a
				// file to open.
				fw = new FileWriter(storageFilename, true);
				fw.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		String lastLine = null;
		String line = null;
		String cvsSplitBy = ";";
		try (BufferedReader br = new BufferedReader(new FileReader(storageFilename))) {

			while ((line = br.readLine()) != null) {

				// use semicolon as separator
				String[] elem = line.split(cvsSplitBy);

				if (elem.length >= numberOfElements) {
					lastLine = line;
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Removes the extracted copy so only the archive remains.
		storageFile.delete();
		if (lastLine == null) {
			return 0L;
		}
		String[] elem = lastLine.split(cvsSplitBy);
		return Long.parseLong(elem[0]);
	}

	public List<String[]> loadEntriesArray() throws IOException {
		if (!openLog()) {
			try {
				fw = new FileWriter(storageFilename, true);
				fw.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		String line = "";
		String cvsSplitBy = ";";

		List<String[]> alibiEntries = new ArrayList<String[]>();

		try (BufferedReader br = new BufferedReader(new FileReader(storageFilename))) {

			while ((line = br.readLine()) != null) {

				// use semicolon as separator
				String[] elem = line.split(cvsSplitBy);

				if (elem.length >= numberOfElements) {

					// Only the first four fields of each row are kept; the rest are dropped.
					AlibiDownloadLogEntry entry = new AlibiDownloadLogEntry(elem[0], elem[1], elem[2], elem[3]);
					alibiEntries.add(entry.toArray());
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		storageFile.delete();
		return alibiEntries;

	}
	
	/**
	 * Local-time stamp in the same pattern the log entries use.
	 */
	private static String getCurrentTimeStamp() {
		// get current date/time
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdfDate.format(new Date());
	}

}
