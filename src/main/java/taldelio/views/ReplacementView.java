/*
 * Shows the demands of the current packing station as replacement candidates for the item being
 * packed, and rewrites that item when one is picked. The constructor builds the list from
 * Core.current_packing_station_demands only when ApiConnection.getFullStationReplacement returns
 * true; otherwise only the headline and close button appear. Picking a single demand in
 * valueChanged copies its name, unit, SKU and balancing flag into Core.current_item, with
 * recomputed quantities. It then returns to the packing view, as the close button also does.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Demand;
import taldelio.model.LineItem;
import taldelio.renderer.ReplacementRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReplacementView extends JPanel implements ListSelectionListener {
	JList demandList;
	/**
	 * Kept as a field so the selection handler can find the enclosing window from it after the
	 * constructor has returned.
	 */
	final JPanel panel;

	/**
	 * Create the panel.
	 */
	public ReplacementView() {
		panel = new JPanel();
		this.add(panel, BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height - 100));
		panel.setLayout(new BorderLayout(0, 0));

		JPanel panel_1 = new JPanel();
		panel.add(panel_1, BorderLayout.NORTH);
		panel_1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

		JLabel lblNewLabel = new JLabel(
				Core.getInstance().labels.getString("replacement_headline"));
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		panel_1.add(lblNewLabel);

		if (ApiConnection.getFullStationReplacement()) {
			JScrollPane listScrollPane = new JScrollPane();
			demandList = new JList(Core.getInstance().current_packing_station_demands);
			ReplacementRenderer renderer = new ReplacementRenderer(
					Core.getInstance().current_item.total);
			demandList.addListSelectionListener(this);
			demandList.setCellRenderer(renderer);
			listScrollPane.setViewportView(demandList);
			panel.add(listScrollPane, BorderLayout.CENTER);
		}

		JPanel panel_2 = new JPanel();
		panel.add(panel_2, BorderLayout.SOUTH);
		panel_2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application w = (Application) SwingUtilities.getWindowAncestor(panel);
				w.openPackingView(true);
			}
		});
		panel_2.add(closeBtn);

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting() && demandList.getSelectedIndex() != -1) {
			if (demandList.getSelectedIndices().length <= 1) {
				Demand demand = (Demand) demandList.getSelectedValue();
				LineItem item_to_pack = Core.getInstance().current_item;
				// the item is changed only when the demand gives it a quantity
				float quantity = item_to_pack.total / demand.offer_price;
				float full_quantity = quantity * demand.offer_value;
				// Only gram and kilogram units keep fractions; every other unit is rounded to
				// whole numbers. The example above then becomes 2 and 1200. A total of 1.0 at a
				// price of 3.0 gives 0.33, which rounds to 0 and leads to the warning below.
				if (!demand.unit.equalsIgnoreCase("g") && !demand.unit.equalsIgnoreCase("kg")) {
					quantity = Math.round(quantity);
					full_quantity = Math.round(full_quantity);
				}
				if (quantity > 0) {
					item_to_pack.name = demand.name;
					item_to_pack.unit = demand.unit;
					item_to_pack.quantity = quantity;
					item_to_pack.full_quantity = full_quantity;
					item_to_pack.ordered_full_quantity = full_quantity;
					item_to_pack.sku = demand.sku;
					item_to_pack.is_balancing = demand.is_balancing;
					Application w = (Application) SwingUtilities.getWindowAncestor(panel);
					w.openPackingView(true);
				} else {
					JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString(
							"error_no_replacement_quantity"),
							Core.getInstance().labels.getString("error"),
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}

	}

}
