/*
 * Lets the user pick one packing station from the current packing line and confirm it. The
 * constructor builds a grid of headline, subline, station list and OK button. Selecting a single
 * list entry writes it to Core.current_packing_station through valueChanged. The OK handler reads
 * that shared field back, stores its id, name and first flag as properties, and switches the
 * enclosing Application window to the home view. Core.current_packing_line must already be set
 * when this panel is built, because the list is filled from its stations at construction.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;
import taldelio.model.PackingStation;
import taldelio.renderer.PackingStationRenderer;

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
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel and selection listener at once: it registers itself on the station list, so selection
 * changes arrive in valueChanged.
 */
public class PackingStationsView extends JPanel implements ListSelectionListener {
	JList packingStationsList;

	/**
	 * Create the panel.
	 */
	public PackingStationsView() {
		final JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(1200, 720));
		this.add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// There are three columns and every control sits in the middle one, which has a 300-pixel
		// minimum. The equal weights of 3.0 split any extra width evenly, so the middle column
		// keeps two equal margins.
		gbl_panel.columnWidths = new int[] { 0, 300, 0 };
		gbl_panel.rowHeights = new int[9];
		gbl_panel.columnWeights = new double[] { 3.0, 3.0, 3.0 };
		gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
		panel.setLayout(gbl_panel);

		JLabel lblNewLabel = new JLabel(
				Core.getInstance().labels.getString("packing_stations_headline"));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 0);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 0;
		panel.add(lblNewLabel, gbc_lblNewLabel);

		JLabel lblNewLabel_1 = new JLabel(
				Core.getInstance().labels.getString("packing_stations_subline"));
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 0);
		gbc_lblNewLabel_1.gridx = 1;
		gbc_lblNewLabel_1.gridy = 1;
		panel.add(lblNewLabel_1, gbc_lblNewLabel_1);

		JButton saveStationButton = new JButton(Core.getInstance().labels.getString("okay"));
		saveStationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Guards the reads of id, name and is_first below, which all need a selected
				// station.
				if (Core.getInstance().current_packing_station == null) {
					JOptionPane.showMessageDialog(null,
							Core.getInstance().labels.getString("error_no_packing_station"),
							Core.getInstance().labels.getString("error"),
							JOptionPane.WARNING_MESSAGE);
				} else {
					Core.getInstance().setProperty("current_packing_station_id",
							Core.getInstance().current_packing_station.id);
					Core.getInstance().setProperty("current_packing_station_name",
							Core.getInstance().current_packing_station.name);
					// The flag is stored as "1" for a first station and "0" otherwise.
					if (Core.getInstance().current_packing_station.is_first) {
						Core.getInstance().setProperty("current_packing_station_is_first", "1");
						System.out.println("is_first");
					} else {
						Core.getInstance().setProperty("current_packing_station_is_first", "0");
						System.out.println("is_not_first");
					}

					// The cast needs this panel to be shown inside an Application window;
					// getWindowAncestor finds that window from the panel when the button is
					// clicked.
					Application w = (Application) SwingUtilities.getWindowAncestor(panel);
					w.openHomeView();
				}

			}
		});
		GridBagConstraints gbc_saveStationButton = new GridBagConstraints();
		gbc_saveStationButton.gridx = 1;
		gbc_saveStationButton.gridy = 3;
		panel.add(saveStationButton, gbc_saveStationButton);

		packingStationsList = new JList(Core.getInstance().current_packing_line.packing_stations);
		packingStationsList.addListSelectionListener(this);
		PackingStationRenderer renderer = new PackingStationRenderer();
		renderer.setPreferredSize(new Dimension(200, 20));
		packingStationsList.setCellRenderer(renderer);
		GridBagConstraints gbc_packingStationsList = new GridBagConstraints();
		gbc_packingStationsList.insets = new Insets(0, 0, 5, 0);
		gbc_packingStationsList.fill = GridBagConstraints.BOTH;
		gbc_packingStationsList.gridx = 1;
		gbc_packingStationsList.gridy = 2;

		panel.add(packingStationsList, gbc_packingStationsList);

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Acts only on the settled selection and ignores an empty one, so clearing the selection
		// keeps the last chosen station in Core. While more than one entry is selected, the shared
		// field is left unchanged.
		if (!e.getValueIsAdjusting() && packingStationsList.getSelectedIndex() != -1) {
			if (packingStationsList.getSelectedIndices().length <= 1) {
				Core.getInstance().current_packing_station = (PackingStation) packingStationsList.getSelectedValue();
			}
		}
	}

}
