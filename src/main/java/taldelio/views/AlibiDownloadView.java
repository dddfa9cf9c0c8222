/*
 * A Swing panel that lists the alibi download log in a sortable five-column table and lets the
 * user check for and start an update. On construction it loads the log entries, logs a
 * system-initiated check and, if checkUpdate reports an update, asks the user to install it. The
 * update button repeats the check on request. Accepting in showUpdateDialog starts the update and
 * calls refreshView to reload the table. The close button switches the enclosing Application
 * window to the alibi storage view.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;
import taldelio.model.AlibiDownloadLogEntry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class AlibiDownloadView extends JPanel {
	JList alibiEntriesList;
	List<AlibiDownloadLogEntry> alibiEntries;
	List<String[]> alibiEntriesData;
	JTable entriesTable;
	TableRowSorter<TableModel> rowSorter;
	/**
	 * Header texts come from the LabelsBundle resource bundle, one per column.
	 */
	String []columnNames = {
		ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_entry_counter"),
		ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_entry_time"),
		ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_entry_text"),
		ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_entry_is_valid"),
		ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_entry_signature")
	};

	
	/**
	 * Create the panel.
	 */
	public AlibiDownloadView() {
		JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(
				Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height - 100
				));
		panel.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_1 = new JPanel();
		panel.add(panel_1, BorderLayout.NORTH);
		panel_1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		JLabel lblNewLabel = new JLabel(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_headline"));
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		panel_1.add(lblNewLabel);
		
		try {
			// If loading fails, alibiEntriesData stays null, so building the table below relies on
			// this load succeeding.
			alibiEntriesData = Core.getInstance().alibiUpdater.alibiDownloadLog.loadEntriesArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		
		// A null layout means listScrollPane is placed only by its explicit bounds: 1200x580
		// pixels, 50 pixels from the top.
		JPanel mainPanel = new JPanel(null);
		
		JScrollPane listScrollPane = new JScrollPane();
		
		entriesTable = new JTable(alibiEntriesData.toArray(new Object[0][]), columnNames);
		// The sorter is bound to this exact model, which is why refreshView has to create a new
		// sorter when it swaps the model.
		rowSorter = new TableRowSorter<TableModel>(entriesTable.getModel()); 

		entriesTable.setRowSorter(rowSorter);
		
	    listScrollPane.setViewportView(entriesTable);
	    
	    listScrollPane.setBounds(new Rectangle(0, 50, 1200, 580));
	    mainPanel.add(listScrollPane);
	    
		panel.add(mainPanel, BorderLayout.CENTER);
		
		
		JPanel panel_2 = new JPanel();
		panel_2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		
		JButton updateBtn = new JButton(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_update_check_update"));
		updateBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		updateBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Logs a user-initiated check before it runs, separate from the system check that
				// the constructor logs.
				Core.getInstance().alibiUpdater.writeLogEntry(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_check_update_by_user"));
				checkForupdate();
			}
		});
		panel_2.add(updateBtn);
		
		
		JButton closeBtn = new JButton(ResourceBundle.getBundle("LabelsBundle").getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Assumes the top-level window is an Application. If it is not, the cast throws
				// ClassCastException.
				Application w = (Application) SwingUtilities.getWindowAncestor(panel);
				w.openAlibiStorageView();
			}
		});
		panel_2.add(closeBtn);
		panel.add(panel_2, BorderLayout.SOUTH);
		
		Core.getInstance().alibiUpdater.writeLogEntry(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_check_update_by_system"));
		// Runs the update check during construction, so the confirmation dialog can appear before
		// the panel is shown.
		if(Core.getInstance().alibiUpdater.checkUpdate()){
			showUpdateDialog();
		}

	}
	
	
	/**
	 * Logs success or failure depending on whether checkUpdate reports an update. It shows the
	 * confirmation dialog when there is one, and an information message when there is not.
	 */
	public void checkForupdate(){
		if(Core.getInstance().alibiUpdater.checkUpdate()){
			Core.getInstance().alibiUpdater.writeLogEntry(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_check_update_success"));
			showUpdateDialog();
			
		}else{
			Core.getInstance().alibiUpdater.writeLogEntry(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_check_update_failure"));
			JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("alibi_log_update_no_update"), Core.getInstance().labels.getString("alibi_log_update_title"), JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	public void showUpdateDialog(){
		// This static setting also applies to every dialog created after it in the application.
		JDialog.setDefaultLookAndFeelDecorated(true);
		
		int response = JOptionPane.showConfirmDialog(null, Core.getInstance().labels.getString("alibi_log_update_question"), Core.getInstance().labels.getString("alibi_log_update_title"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Declining and closing the dialog both log the same "no" entry. Only YES starts
				// the update.
				if (response == JOptionPane.NO_OPTION) {
					Core.getInstance().alibiUpdater.writeLogEntry(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_check_update_no"));
				} else if (response == JOptionPane.YES_OPTION) {
					Core.getInstance().alibiUpdater.writeLogEntry(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_check_update_yes"));
					Core.getInstance().alibiUpdater.startUpdate();
					// Reloads the table so that entries written while the update ran are shown.
					refreshView();
				} else if (response == JOptionPane.CLOSED_OPTION) {
					Core.getInstance().alibiUpdater.writeLogEntry(ResourceBundle.getBundle("LabelsBundle").getString("alibi_log_check_update_no"));
				}
	}
	
	public void refreshView(){
		try {
			// If reloading fails, the previous list is kept and the table is rebuilt from it.
			alibiEntriesData = Core.getInstance().alibiUpdater.alibiDownloadLog.loadEntriesArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Builds a fresh model and a matching sorter, because the old sorter still points at the
		// replaced model.
		entriesTable.setModel(new DefaultTableModel(alibiEntriesData.toArray(new Object[0][]), columnNames));
		rowSorter = new TableRowSorter<TableModel>(entriesTable.getModel());
		entriesTable.setRowSorter(rowSorter);
	}

}
