/*
 * Packing line selection, opened after login when no saved station applies. It lists the names of
 * all packing lines in Core. On okay, it makes the selected line current, clears the current
 * station, saves the line id to the settings and opens the station selection. The list holds names
 * only, so the selected index picks the line from Core.packing_lines; this works because names is
 * built from that array in the same order.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class PackingLinesView extends JPanel {
	JList packingLinesList;

	/**
	 * Create the panel.
	 */
	public PackingLinesView() {
		final JPanel panel = new JPanel();
		// The size is fixed at 1200 by 720, while the other views shown derive theirs from
		// Core.appDimension.
		panel.setPreferredSize(new Dimension(1200, 720));
		this.add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// The three columns are weighted equally. All content sits in the middle column, which is
		// at least 300 wide, and the empty side columns act as margins.
		gbl_panel.columnWidths = new int[] { 0, 300, 0 };
		gbl_panel.rowHeights = new int[9];
		gbl_panel.columnWeights = new double[] { 3.0, 3.0, 3.0 };
		gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
		panel.setLayout(gbl_panel);

		JLabel lblNewLabel = new JLabel(
				Core.getInstance().labels.getString("packing_lines_headline"));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 0);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 0;
		panel.add(lblNewLabel, gbc_lblNewLabel);

		JLabel lblNewLabel_1 = new JLabel(
				Core.getInstance().labels.getString("packing_lines_subline"));
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 0);
		gbc_lblNewLabel_1.gridx = 1;
		gbc_lblNewLabel_1.gridy = 1;
		panel.add(lblNewLabel_1, gbc_lblNewLabel_1);

		JButton saveLineButton = new JButton(Core.getInstance().labels.getString("okay"));
		saveLineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// getSelectedIndex is -1 when nothing is selected; the list allows only a single
				// selection.
				if (packingLinesList.getSelectedIndex() == -1) {
					JOptionPane.showMessageDialog(null,
							Core.getInstance().labels.getString("error_no_packing_line"),
							Core.getInstance().labels.getString("error"),
							JOptionPane.WARNING_MESSAGE);
				} else {
					Core.getInstance().current_packing_line = Core.getInstance().packing_lines[packingLinesList.getSelectedIndex()];
					// The station is cleared because a station chosen earlier may belong to
					// another line.
					Core.getInstance().current_packing_station = null;
					// Core.setProperty writes settings.properties at once, so the chosen line is
					// already saved before a station is picked.
					Core.getInstance().setProperty("current_packing_line_id",
							Core.getInstance().current_packing_line.id);

					Application w = (Application) SwingUtilities.getWindowAncestor(panel);
					w.openPackingStationsView();
				}
			}
		});
		GridBagConstraints gbc_saveLineButton = new GridBagConstraints();
		gbc_saveLineButton.gridx = 1;
		gbc_saveLineButton.gridy = 3;
		// The button is added before the list, but gridy 3 places it below the list at gridy 2.
		// GridBagLayout positions components by their constraints, not by the order they are
		// added.
		panel.add(saveLineButton, gbc_saveLineButton);

		// Reads the packing_lines loaded at login. If that array is null, construction throws
		// NullPointerException here.
		String[] names = new String[Core.getInstance().packing_lines.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = Core.getInstance().packing_lines[i].name;
		}
		packingLinesList = new JList(names);
		packingLinesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		GridBagConstraints gbc_packingLinesList = new GridBagConstraints();
		gbc_packingLinesList.insets = new Insets(0, 0, 5, 0);
		gbc_packingLinesList.fill = GridBagConstraints.BOTH;
		gbc_packingLinesList.gridx = 1;
		gbc_packingLinesList.gridy = 2;

		panel.add(packingLinesList, gbc_packingLinesList);

	}

}
