/*
 * Lets the user edit the API endpoint and see the current packing line and station, with a
 * shortcut to change the line. The constructor stacks a headline block, a one-column grid of
 * settings and a row of buttons. The endpoint field is prefilled from Core.httpRoot, and OK writes
 * its text back to Core.httpRoot and to the api_endpoint property before returning to the home
 * view. Close returns home and drops any edit, and the change button hands over to the Application
 * window's packing lines view.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SettingsView extends JPanel {
	/**
	 * Kept as a field so the OK handler, which runs after the constructor has returned, can read
	 * the edited text.
	 */
	JTextField endpointField;

	/**
	 * Create the panel.
	 */
	public SettingsView() {

		// The inner panel is sized to the application's dimensions minus 100 pixels of height, and
		// is laid out as header, settings and button row.
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height - 100));
		this.add(panel, BorderLayout.CENTER);

		// Headline block: a bold title in grid row 0 and a smaller subline in row 1, both
		// left-aligned.
		JPanel headlinePanel = new JPanel();
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 1 };
		gbl_panel.rowHeights = new int[] { 0, 0, 1 };
		gbl_panel.columnWeights = new double[] { 0.5, Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 0.0, 0.0, 1.0, Double.MIN_VALUE };
		headlinePanel.setLayout(gbl_panel);
		headlinePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		JLabel lblNewLabel = new JLabel(
				Core.getInstance().labels.getString("settings_headline"));
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.fill = GridBagConstraints.VERTICAL;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		headlinePanel.add(lblNewLabel, gbc_lblNewLabel);

		JLabel lblNewLabel_1 = new JLabel(
				Core.getInstance().labels.getString("settings_subline"));
		lblNewLabel_1.setFont(new Font("Lucida Grande", Font.PLAIN, 16));
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.fill = GridBagConstraints.VERTICAL;
		gbc_lblNewLabel_1.gridx = 0;
		gbc_lblNewLabel_1.gridy = 1;

		headlinePanel.add(lblNewLabel_1, gbc_lblNewLabel_1);

		panel.add(headlinePanel, BorderLayout.NORTH);

		GridBagLayout gbl_settingsPanel = new GridBagLayout();
		gbl_settingsPanel.columnWidths = new int[] { 1 };
		// Six grid rows: endpoint label, endpoint field, packing line, packing station, change
		// button and a filler label.
		gbl_settingsPanel.rowHeights = new int[] { 0, 0, 0, 0, 0, 1 };
		gbl_settingsPanel.columnWeights = new double[] { 0.5, Double.MIN_VALUE };
		gbl_settingsPanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		JPanel settingsPanel = new JPanel(gbl_settingsPanel);
		settingsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JLabel endpointLabel = new JLabel(
				Core.getInstance().labels.getString("settings_endpoint"));
		endpointLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_endpointLabel = new GridBagConstraints();
		gbc_endpointLabel.anchor = GridBagConstraints.WEST;
		gbc_endpointLabel.insets = new Insets(0, 0, 5, 0);
		gbc_endpointLabel.gridx = 0;
		gbc_endpointLabel.gridy = 0;
		settingsPanel.add(endpointLabel, gbc_endpointLabel);

		endpointField = new JTextField();
		endpointField.setText(Core.getInstance().httpRoot);
		endpointField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_endpointField = new GridBagConstraints();
		gbc_endpointField.insets = new Insets(0, 0, 5, 0);
		gbc_endpointField.fill = GridBagConstraints.HORIZONTAL;
		gbc_endpointField.gridx = 0;
		gbc_endpointField.gridy = 1;
		// Ten columns only sets the preferred width; the horizontal fill stretches the field
		// across the whole column.
		endpointField.setColumns(10);
		settingsPanel.add(endpointField, gbc_endpointField);

		// The line and station rows appear only when Core holds a value, which keeps the name
		// lookups off a null reference. With neither value set, grid rows 2 and 3 stay empty.
		if (Core.getInstance().current_packing_line != null) {
			JLabel packingLineLabel = new JLabel(
					Core.getInstance().labels.getString("settings_packing_line") + ": "
							+ Core.getInstance().current_packing_line.name
			);
			packingLineLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			GridBagConstraints gbc_packingLineLabel = new GridBagConstraints();
			gbc_packingLineLabel.anchor = GridBagConstraints.WEST;
			gbc_packingLineLabel.insets = new Insets(0, 0, 5, 0);
			gbc_packingLineLabel.gridx = 0;
			gbc_packingLineLabel.gridy = 2;
			settingsPanel.add(packingLineLabel, gbc_packingLineLabel);
		}
		if (Core.getInstance().current_packing_station != null) {

			JLabel packingStationLabel = new JLabel(
					Core.getInstance().labels.getString("settings_packing_station") + ": "
							+ Core.getInstance().current_packing_station.name
			);
			packingStationLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			GridBagConstraints gbc_packingStationLabel = new GridBagConstraints();
			gbc_packingStationLabel.anchor = GridBagConstraints.WEST;
			gbc_packingStationLabel.insets = new Insets(0, 0, 5, 0);
			gbc_packingStationLabel.gridx = 0;
			gbc_packingStationLabel.gridy = 3;
			settingsPanel.add(packingStationLabel, gbc_packingStationLabel);
		}
		// Goes to the packing lines view through the enclosing Application window; nothing on this
		// panel is saved on the way.
		JButton changeButton = new JButton(
				Core.getInstance().labels.getString("settings_change_packing_line"));
		changeButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		changeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application w = (Application) SwingUtilities.getWindowAncestor(panel);
				w.openPackingLinesView();
			}
		});
		GridBagConstraints gbc_changeButton = new GridBagConstraints();
		gbc_changeButton.anchor = GridBagConstraints.WEST;
		gbc_changeButton.insets = new Insets(0, 0, 5, 0);
		gbc_changeButton.gridx = 0;
		gbc_changeButton.gridy = 4;

		settingsPanel.add(changeButton, gbc_changeButton);

		// An empty filler whose weighty of 1 takes up the spare vertical space, so the rows above
		// stay packed at the top of the grid.
		JLabel lastItemLabel = new JLabel();
		lastItemLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_lastItemLabel = new GridBagConstraints();
		gbc_lastItemLabel.anchor = GridBagConstraints.WEST;
		gbc_lastItemLabel.insets = new Insets(0, 0, 5, 0);
		gbc_lastItemLabel.gridx = 0;
		gbc_lastItemLabel.gridy = 5;
		gbc_lastItemLabel.weighty = 1;
		settingsPanel.add(lastItemLabel, gbc_lastItemLabel);
		panel.add(settingsPanel, BorderLayout.CENTER);

		// The buttons sit right-aligned in the bottom row, with Close placed before OK.
		JPanel panel_2 = new JPanel();
		panel.add(panel_2, BorderLayout.SOUTH);
		panel_2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton cancelButton = new JButton(Core.getInstance().labels.getString("close"));
		cancelButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// Leaves without touching Core, so an edited endpoint is discarded.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application w = (Application) SwingUtilities.getWindowAncestor(panel);
				w.openHomeView();
			}
		});
		panel_2.add(cancelButton);

		JButton saveStationButton = new JButton(Core.getInstance().labels.getString("okay"));
		saveStationButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		saveStationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Updates both the in-memory Core.httpRoot and the api_endpoint property with the
				// same text, taken exactly as typed. An empty field is stored as an empty string.
				Core.getInstance().httpRoot = endpointField.getText();
				Core.getInstance().setProperty("api_endpoint", endpointField.getText());

				Application w = (Application) SwingUtilities.getWindowAncestor(panel);
				w.openHomeView();

			}
		});
		panel_2.add(saveStationButton);

	}

}
