/*
 * Read-only screen listing the alibi storage's entries in a table. Its header shows the storage
 * version and software id that Core resolved at start. The constructor loads all entries once,
 * maps eight of each entry's fields plus a valid or invalid label into rows, and builds a disabled
 * JTable from them. Nothing refreshes while the view is open. Its two buttons ask the enclosing
 * Application to open the alibi download view or return to the home view.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;

import dr_schmidt_alibi.model.AlibiEntry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class AlibiStorageView extends JPanel {
	JTable entriesTable;
	/**
	 * Rows are collected here before the table exists, because the JTable constructor below takes
	 * a finished array rather than a model.
	 */
	List<String[]> alibiEntriesData = new ArrayList<String[]>();
	/**
	 * The nine headers match, by position, the nine values each row gets below.
	 */
	String[] columnNames = {
		Core.getInstance().labels.getString("alibi_log_entry_counter"),
		Core.getInstance().labels.getString("alibi_log_entry_time"),
		Core.getInstance().labels.getString("alibi_storage_entry_box"),
		Core.getInstance().labels.getString("alibi_storage_entry_item"),
		Core.getInstance().labels.getString("alibi_storage_entry_station"),
		Core.getInstance().labels.getString("alibi_storage_entry_gross"),
		Core.getInstance().labels.getString("alibi_storage_entry_tara"),
		Core.getInstance().labels.getString("alibi_storage_entry_net"),
		Core.getInstance().labels.getString("alibi_log_entry_is_valid")
	};

	/**
	 * Create the panel.
	 */
	public AlibiStorageView() {
		final JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		// The outer panel keeps JPanel's default FlowLayout, so this panel appears at its
		// preferred size: the full window width and 100 pixels less than its height, 1240 by 860
		// with the default dimension.
		panel.setPreferredSize(new Dimension(
				Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height - 100
				));
		panel.setLayout(new BorderLayout(0, 0));

		JPanel panel_1 = new JPanel();
		panel.add(panel_1, BorderLayout.NORTH);
		panel_1.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 0));

		JLabel lblNewLabel = new JLabel(Core.getInstance().labels.getString("alibi_storage_headline"));
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		panel_1.add(lblNewLabel);

		JLabel versionLabel = new JLabel(Core.getInstance().labels.getString("alibi_storage_version") + ": "
				+ Core.getInstance().alibi_storage_version + "   "
				+ Core.getInstance().labels.getString("alibi_storage_software_id") + ": "
				+ Core.getInstance().alibi_storage_software_id);
		versionLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		panel_1.add(versionLabel);

		try {
			for (AlibiEntry entry : Core.getInstance().alibiStorage.loadEntries()) {
				// Each entry reports its own validity. The column shows the matching label text
				// from the bundle, not a boolean.
				String is_valid = Core.getInstance().labels.getString(entry.isValid() ? "alibi_storage_valid" : "alibi_storage_invalid");
				String[] f = entry.fields;
				// Fields 0, 6, 3, 5, 9, 10, 11 and 12, in that order, fill the first eight
				// columns. An entry with fewer than thirteen fields throws
				// ArrayIndexOutOfBoundsException.
				alibiEntriesData.add(new String[] { f[0], f[6], f[3], f[5], f[9], f[10], f[11], f[12], is_valid });
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// toArray(new Object[0][]) turns the list of String arrays into the Object[][] that this
		// JTable constructor takes.
		entriesTable = new JTable(alibiEntriesData.toArray(new Object[0][]), columnNames);
		// A disabled table is view-only: its cells can't be edited or selected.
		entriesTable.setEnabled(false);
		JScrollPane listScrollPane = new JScrollPane(entriesTable);
		panel.add(listScrollPane, BorderLayout.CENTER);

		JPanel panel_2 = new JPanel();
		panel_2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton logBtn = new JButton(Core.getInstance().labels.getString("alibi_log_headline"));
		logBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		logBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The window is looked up at click time, because while the constructor runs the
				// panel has no window ancestor yet.
				Application w = (Application) SwingUtilities.getWindowAncestor(panel);
				w.openAlibiDownloadView();
			}
		});
		panel_2.add(logBtn);

		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application w = (Application) SwingUtilities.getWindowAncestor(panel);
				w.openHomeView();
			}
		});
		panel_2.add(closeBtn);
		panel.add(panel_2, BorderLayout.SOUTH);
	}

}
