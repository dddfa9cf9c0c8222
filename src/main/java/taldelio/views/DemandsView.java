/*
 * A Swing panel that shows the current packing station's demands. The list appears only when
 * ApiConnection.getFullStationDemand() returns true, and its data comes from Core's
 * current_packing_station_demands. Otherwise only the headline and the buttons are shown. The
 * print button opens a server URL in the system browser, and the close button returns the
 * enclosing Application window to its home view.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.renderer.DemandsRenderer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DemandsView extends JPanel {
	JList demandList;
	
	/**
	 * Create the panel.
	 */
	public DemandsView() {
		JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(
				Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height - 100
				));
		panel.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_1 = new JPanel();
		panel.add(panel_1, BorderLayout.NORTH);
		panel_1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		
		JLabel lblNewLabel = new JLabel(Core.getInstance().labels.getString("demands_headline"));
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		panel_1.add(lblNewLabel);

		// When the call returns false, no list or scroll pane is added, and the centre area stays
		// empty.
		if(ApiConnection.getFullStationDemand()){
			JScrollPane listScrollPane = new JScrollPane();
			
			demandList = new JList(Core.getInstance().current_packing_station_demands);
		    DemandsRenderer renderer = new DemandsRenderer();
		    // Disabling the list makes it display-only, so rows cannot be selected.
		    // DemandsRenderer draws each row.
		    demandList.setEnabled(false);
		    demandList.setCellRenderer(renderer);
		    listScrollPane.setViewportView(demandList);
			
		    panel.add(listScrollPane, BorderLayout.CENTER);
		}
		
		
		JPanel panel_3 = new JPanel();
		panel.add(panel_3, BorderLayout.SOUTH);
		panel_3.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		
		
		
		JButton printBtn = new JButton(Core.getInstance().labels.getString("print"));
		printBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		printBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
					try {
						String urlString = Core.getInstance().httpRoot+"/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/packing_stations/"+Core.getInstance().current_packing_station.id+"/demand?&print=1&token="+Core.getInstance().current_user.spree_api_key;// token
						Desktop.getDesktop().browse(new URL(urlString).toURI());
					} catch (Exception e1) {
						// Any failure, such as a malformed URL or a desktop without browse
						// support, is only printed.
						e1.printStackTrace();
					}
			}
		});
		panel_3.add(printBtn);
		
		
		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Assumes the window ancestor is an Application, as in the other views.
				Application w = (Application) SwingUtilities.getWindowAncestor(panel);
				w.openHomeView();
			}
		});
		panel_3.add(closeBtn);
		

	}

}
