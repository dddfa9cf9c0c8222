/*
 * Lets the user select one or more rides and attach them through the API. The constructor calls
 * ApiConnection.getRidesToPack and, only when it returns true, shows Core.rides in a list that
 * allows several selections. valueChanged keeps ride_ids in step with that selection. The OK
 * handler passes the ids to ApiConnection.attachRides and returns home when the call reports
 * success, while Close returns home without attaching anything.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Ride;
import taldelio.renderer.RideRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RidesView extends JPanel implements ListSelectionListener {
	JList ridesList;
	/**
	 * Ids of the currently selected rides. The list is rebuilt from scratch on every settled
	 * selection change and emptied when the selection is cleared.
	 */
	List<String> ride_ids = new ArrayList<>();

	/**
	 * Create the panel.
	 */
	public RidesView() {
		
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height - 100));
		this.add(panel, BorderLayout.CENTER);

		JPanel headlinePanel = new JPanel();
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 1 };
		gbl_panel.rowHeights = new int[] { 0, 0, 1 };
		gbl_panel.columnWeights = new double[] { 0.5, Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 0.0, 0.0, 1.0, Double.MIN_VALUE };
		headlinePanel.setLayout(gbl_panel);
		headlinePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		JLabel lblNewLabel = new JLabel(
				Core.getInstance().labels.getString("rides_headline"));
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		
		// The label and the text area take the panel's background, so the wrapped subline looks
		// like plain text rather than an input box.
		lblNewLabel.setBackground(getBackground());
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.fill = GridBagConstraints.VERTICAL;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		headlinePanel.add(lblNewLabel, gbc_lblNewLabel);

		JTextArea lblNewLabel_1 = new JTextArea();
		lblNewLabel_1.setText(Core.getInstance().labels.getString("rides_subline"));
		// Line wrap combined with word wrap breaks the subline between words instead of letting it
		// run past the panel width.
		lblNewLabel_1.setLineWrap(true);
		lblNewLabel_1.setBounds(new Rectangle(0, 0, 1000, 60));
		lblNewLabel_1.setWrapStyleWord(true);
		lblNewLabel_1.setBackground(getBackground());
		lblNewLabel_1.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.fill = GridBagConstraints.VERTICAL;
		gbc_lblNewLabel_1.gridx = 0;
		gbc_lblNewLabel_1.gridy = 1;

		headlinePanel.add(lblNewLabel_1, gbc_lblNewLabel_1);

		panel.add(headlinePanel, BorderLayout.NORTH);

		JPanel panel_2 = new JPanel();
		panel_2.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(panel_2, BorderLayout.SOUTH);
		panel_2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton cancelButton = new JButton(Core.getInstance().labels.getString("close"));
		cancelButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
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
				// An empty ride_ids means nothing is selected, so the user gets a warning and no
				// request is sent.
				if (ride_ids.size() == 0) {
					JOptionPane.showMessageDialog(null,
							Core.getInstance().labels.getString("error_no_rides_selected"),
							Core.getInstance().labels.getString("error"),
							JOptionPane.WARNING_MESSAGE);
				} else {
					// When attachRides returns false, the view stays open with the selection
					// intact.
					if (ApiConnection.attachRides(ride_ids)) {
						Application w = (Application) SwingUtilities.getWindowAncestor(panel);
						w.openHomeView();
					}
				}

			}
		});
		panel_2.add(saveStationButton);

		if (ApiConnection.getRidesToPack()) {
			JScrollPane listScrollPane = new JScrollPane();
			listScrollPane.setBorder(new EmptyBorder(10, 10, 10, 10));
			// ridesList exists only on this branch, and valueChanged is registered only here, so
			// it never runs when getRidesToPack returned false.
			ridesList = new JList(Core.getInstance().rides);
			ridesList.addListSelectionListener(this);
			RideRenderer renderer = new RideRenderer();
			ridesList.setCellRenderer(renderer);
			listScrollPane.setViewportView(ridesList);
			panel.add(listScrollPane, BorderLayout.CENTER);
		}

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Rebuilds ride_ids only once the selection has settled. The else-if branch also fires
		// while the selection is adjusting, so an emptied selection clears the ids even
		// mid-change.
		if (!e.getValueIsAdjusting() && ridesList.getSelectedIndex() != -1) {
			if (ridesList.getSelectedIndices().length > 1) {
				// Indices are mapped back into Core.rides, which relies on the list having been
				// built from that same array in the same order. For example, selecting rows 0 and
				// 2 yields the ids of rides[0] and rides[2].
				int[] selected = ridesList.getSelectedIndices();
				ride_ids.clear();
				for (int i = 0; i < selected.length; i++) {
					ride_ids.add(Core.getInstance().rides[selected[i]].id);
				}
			} else {
				ride_ids.clear();
				ride_ids.add(((Ride) ridesList.getSelectedValue()).id);
			}
		} else if (ridesList.getSelectedIndex() == -1) {
			ride_ids.clear();
		}
	}

}
