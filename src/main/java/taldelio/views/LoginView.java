/*
 * Login screen with email and password fields. Pressing Enter in the password field and clicking
 * okay run the same listener. When both login and loading the packing stations succeed, it resumes
 * the line and station saved in the settings and goes straight to the home view. Without a usable
 * saved station it opens the packing line selection. A failure in either step shows one warning
 * that doesn't say which step failed.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.helper.ApplicationHelper;
import taldelio.model.ApiModel;
import taldelio.model.PackingLine;
import taldelio.model.PackingStation;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LoginView extends JPanel {
	JTextField emailField;
	JPasswordField passwordField;

	/**
	 * Create the panel.
	 */
	public LoginView() {

		final JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height - 100));
		this.add(panel, BorderLayout.CENTER);

		JLabel lblNewLabel = new JLabel(Core.getInstance().labels.getString("login_headline"));
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		lblNewLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(lblNewLabel, BorderLayout.NORTH);

		JPanel loginPanel = new JPanel(new GridBagLayout());
		loginPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		emailField = new JTextField(30);
		passwordField = new JPasswordField(30);
		// addField uses its row for the label and the next row for the field. Passing 0 and 2
		// therefore stacks email label, email field, password label and password field in rows 0
		// to 3.
		addField(loginPanel, Core.getInstance().labels.getString("login_email"), emailField, 0);
		addField(loginPanel, Core.getInstance().labels.getString("login_password"), passwordField, 2);
		panel.add(loginPanel, BorderLayout.CENTER);

		JPanel panel_2 = new JPanel();
		panel.add(panel_2, BorderLayout.SOUTH);
		panel_2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		ActionListener loginListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// && short-circuits, so the packing stations are fetched only after a successful
				// login.
				if (ApiConnection.login(emailField.getText(), new String(passwordField.getPassword()))
						&& ApiConnection.getPackingStations()) {
					Application w = (Application) SwingUtilities.getWindowAncestor(panel);
					// Only a saved line and station that both still exist skip the selection
					// screens.
					if (takeUpSavedStation()) {
						w.openHomeView();
					} else {
						w.openPackingLinesView();
					}
				} else {
					JOptionPane.showMessageDialog(null,
							Core.getInstance().labels.getString("error_login_failed"),
							Core.getInstance().labels.getString("error"),
							JOptionPane.WARNING_MESSAGE);
				}
			}
		};
		passwordField.addActionListener(loginListener);

		JButton loginButton = new JButton(Core.getInstance().labels.getString("okay"));
		loginButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		loginButton.addActionListener(loginListener);
		panel_2.add(loginButton);
	}

	/**
	 * Everything sits in column 0, so labels and fields stack vertically. The label is anchored
	 * west while the field stays centred, and the field's 20-pixel bottom inset separates one pair
	 * from the next.
	 */
	private void addField(JPanel loginPanel, String label, JTextField field, int gridy) {
		JLabel fieldLabel = new JLabel(label);
		fieldLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_fieldLabel = new GridBagConstraints();
		gbc_fieldLabel.anchor = GridBagConstraints.WEST;
		gbc_fieldLabel.insets = new Insets(0, 0, 5, 0);
		gbc_fieldLabel.gridx = 0;
		gbc_fieldLabel.gridy = gridy;
		loginPanel.add(fieldLabel, gbc_fieldLabel);

		field.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_field = new GridBagConstraints();
		gbc_field.insets = new Insets(0, 0, 20, 0);
		gbc_field.gridx = 0;
		gbc_field.gridy = gridy + 1;
		loginPanel.add(field, gbc_field);
	}

	// The line and station saved in the settings become current when the backend still has them
	static boolean takeUpSavedStation() {
		ApplicationHelper helper = new ApplicationHelper();
		ApiModel line = helper.getObjectById(Core.getInstance().packing_lines,
				Core.getInstance().getProperty("current_packing_line_id"));
		// getObjectById returns a model with a null id when nothing matches, as ModelRulesTest
		// checks for an unknown id and for null. A saved line id that is missing from the settings
		// or not in packing_lines therefore ends in false.
		if (line.id != null) {
			// The station is looked up only within the saved line, so a station id belonging to
			// another line doesn't match.
			ApiModel station = helper.getObjectById(((PackingLine) line).packing_stations,
					Core.getInstance().getProperty("current_packing_station_id"));
			if (station.id != null) {
				// Both fields are set only when both are found. On false, Core keeps whatever line
				// and station it already had.
				Core.getInstance().current_packing_line = (PackingLine) line;
				Core.getInstance().current_packing_station = (PackingStation) station;
				return true;
			}
		}
		return false;
	}
}
