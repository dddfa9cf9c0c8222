/*
 * Keeps a local git repository one directory up in step with its remote and records each update
 * step in an AlibiDownloadLog. checkUpdate fetches and compares the tree ids of FETCH_HEAD and
 * HEAD, treating any difference as an available update. startUpdate logs a start entry, pulls,
 * then calls checkUpdate again: a remaining difference is logged as failure, otherwise the new
 * version and id are read from Core, stored as properties and fields, and logged as success. Each
 * outcome is also shown to the user in a dialog.
 */
package taldelio.services;

import taldelio.Core;
import taldelio.model.AlibiDownloadLogEntry;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

public class AlibiUpdater {
	public String currentSoftwareID = "";
	public AlibiDownloadLog alibiDownloadLog;
	/**
	 * Stays null when the repository cannot be opened; checkUpdate then reports no update.
	 */
	private Git git = null;

	public AlibiUpdater() {

		alibiDownloadLog = new AlibiDownloadLog();
		try {
			git = Git.open(new File("../dr_schmidt_alibi_storage"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Compares trees rather than commits, so remote commits with identical content count as no
	 * update.
	 */
	public Boolean checkUpdate() {
		String originName = "";
		String localName = "";
		if (git == null) {
			return false;
		}
		try {
			git.fetch().call();
			Repository repo = git.getRepository();
			try {
				ObjectId fetchHead = repo.resolve("FETCH_HEAD^{tree}");
				// If resolving fails with a caught exception the name stays empty; when both sides
				// stay empty they compare equal and no update is reported.
				originName = fetchHead.getName();
			} catch (RevisionSyntaxException e1) {
				e1.printStackTrace();
			} catch (AmbiguousObjectException e1) {
				e1.printStackTrace();
			} catch (IncorrectObjectTypeException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				ObjectId head = repo.resolve("HEAD^{tree}");
				localName = head.getName();
			} catch (RevisionSyntaxException e1) {
				e1.printStackTrace();
			} catch (AmbiguousObjectException e1) {
				e1.printStackTrace();
			} catch (IncorrectObjectTypeException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			System.out.println(originName);
			System.out.println(localName);
			// Both names are hex object ids, so the case-insensitive match is an exact id
			// comparison.
			if (originName.equalsIgnoreCase(localName)) {
				return false;
			} else {
				return true;
			}

		} catch (NoWorkTreeException e) {
			e.printStackTrace();
			return false;
		} catch (GitAPIException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Counter and last field are left blank; storeEntry fills in the counter.
	 */
	public void writeLogEntry(String entry_string) {
		AlibiDownloadLogEntry logEntry = new AlibiDownloadLogEntry("",getCurrentTimeStamp(),entry_string,"");
		alibiDownloadLog.storeEntry(logEntry);

	}

	public void startUpdate() {
		AlibiDownloadLogEntry logEntry = new AlibiDownloadLogEntry("",getCurrentTimeStamp(),ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_start_update"),"");
		alibiDownloadLog.storeEntry(logEntry);
		
		try {
			// A failed pull is logged and shown, and the method returns before the version is
			// touched.
			git.pull().call();
		} catch (GitAPIException e1) {
			e1.printStackTrace();
			logEntry = new AlibiDownloadLogEntry("",getCurrentTimeStamp(),ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_end_update_failure"),"");
			alibiDownloadLog.storeEntry(logEntry);
			JOptionPane.showMessageDialog(null,ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_end_update_failure"),Core.getInstance().labels.getString("alibi_log_update_title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// After the pull the local tree should match the fetched one; any remaining difference is
		// treated as a failed update.
		if (checkUpdate()) {
			logEntry = new AlibiDownloadLogEntry("",getCurrentTimeStamp(),ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_end_update_failure"),"");
			alibiDownloadLog.storeEntry(logEntry);
			JOptionPane.showMessageDialog(null,ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_end_update_failure"),Core.getInstance().labels.getString("alibi_log_update_title"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			// Version and id are read after the pull, then saved both as properties and in Core's
			// fields so the running program and later starts agree.
			String version = Core.getInstance().getAlibiStorageVersion();
			String id = Core.getInstance().getAlibiStorageId();
			logEntry = new AlibiDownloadLogEntry("",getCurrentTimeStamp(),ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_end_update_successfull")+" "+version,"");
			alibiDownloadLog.storeEntry(logEntry);
			Core.getInstance().setProperty("alibi_storage_software_version", version);
			Core.getInstance().setProperty("alibi_storage_software_id", id);
			Core.getInstance().alibi_storage_software_id = id;
			Core.getInstance().alibi_storage_version = version;
			JOptionPane.showMessageDialog(null,ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_end_update_successfull"),Core.getInstance().labels.getString("alibi_log_update_title"), JOptionPane.INFORMATION_MESSAGE);
		}

	}

	/**
	 * Same timestamp pattern as the log itself uses.
	 */
	private static String getCurrentTimeStamp() {
		// get current date/time
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdfDate.format(new Date());
	}

}
