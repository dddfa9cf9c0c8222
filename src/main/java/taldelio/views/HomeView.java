/*
 * Home screen for the chosen line and station. It lists the line's rides and offers buttons to
 * pack one ride, add or remove rides, and open the demands, settings or alibi storage screens.
 * Core's current_packing_line and current_packing_station must both be set before construction,
 * because the headline reads both names. Choices go through Core: packing sets current_ride before
 * opening the packing view. A successful removal reopens this view, so the list is rebuilt from
 * current_packing_line.rides.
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
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class HomeView extends JPanel {
	JList ridesList;

	/**
	 * Create the panel.
	 */
	public HomeView() {

		final JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height - 100));
		this.add(panel, BorderLayout.CENTER);

		JLabel lblNewLabel = new JLabel(Core.getInstance().current_packing_line.name + " - "
				+ Core.getInstance().current_packing_station.name);
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		lblNewLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(lblNewLabel, BorderLayout.NORTH);

		JScrollPane listScrollPane = new JScrollPane();
		listScrollPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		Ride[] rides = Core.getInstance().current_packing_line.rides;
		// A line without rides may hold null there, and the JList array constructor rejects null,
		// so an empty array is used instead.
		ridesList = new JList(rides == null ? new Ride[0] : rides);
		ridesList.setCellRenderer(new RideRenderer());
		listScrollPane.setViewportView(ridesList);
		panel.add(listScrollPane, BorderLayout.CENTER);

		JPanel panel_2 = new JPanel();
		panel_2.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(panel_2, BorderLayout.SOUTH);
		panel_2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		addButton(panel_2, "home_pack_ride", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exactly one ride must be selected; both no selection and several selected rides
				// show the warning.
				if (ridesList.getSelectedIndices().length != 1) {
					showNoRideSelected();
				} else {
					Core.getInstance().current_ride = (Ride) ridesList.getSelectedValue();
					window(panel).openPackingView(false);
				}
			}
		});
		addButton(panel_2, "home_add_rides", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window(panel).openRidesView();
			}
		});
		addButton(panel_2, "home_remove_rides", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<String> ride_ids = new ArrayList<>();
				// Several rides can be removed at once. Their ids are collected in list order.
				for (Object ride : ridesList.getSelectedValuesList()) {
					ride_ids.add(((Ride) ride).id);
				}
				if (ride_ids.size() == 0) {
					showNoRideSelected();
				} else if (ApiConnection.dettachRides(ride_ids)) {
					window(panel).openHomeView();
				}
			}
		});
		addButton(panel_2, "home_demand", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window(panel).openDemandsView();
			}
		});
		addButton(panel_2, "home_settings", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window(panel).openSettingsView();
			}
		});
		addButton(panel_2, "home_alibi_storage", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window(panel).openAlibiStorageView();
			}
		});
	}

	/**
	 * label is a bundle key, not display text. A missing key throws MissingResourceException while
	 * the view is being built.
	 */
	private void addButton(JPanel buttons, String label, ActionListener listener) {
		JButton button = new JButton(Core.getInstance().labels.getString(label));
		button.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		button.addActionListener(listener);
		buttons.add(button);
	}

	/**
	 * The Application is found from the panel at click time, because it is not reachable while the
	 * constructor runs.
	 */
	private static Application window(JPanel panel) {
		return (Application) SwingUtilities.getWindowAncestor(panel);
	}

	private void showNoRideSelected() {
		JOptionPane.showMessageDialog(null,
				Core.getInstance().labels.getString("error_no_rides_selected"),
				Core.getInstance().labels.getString("error"),
				JOptionPane.WARNING_MESSAGE);
	}
}
