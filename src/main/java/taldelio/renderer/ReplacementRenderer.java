/*
 * List cell renderer that shows each Demand as a possible replacement for an item whose ordered
 * price is fixed when the renderer is built. For every row it works out how much of the demand
 * that price buys, rounds this to whole units unless the unit is g or kg, and shows the resulting
 * price difference in euros. The difference is green when it is within 15 percent of the ordered
 * price and red otherwise.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.Demand;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ReplacementRenderer extends JPanel implements ListCellRenderer {
  JLabel itemId;
  JLabel itemName;
  JLabel itemQuantity;
  JLabel itemPriceDelta;
  /**
   * Price of the item being replaced, shared by every row this renderer paints.
   */
  float item_ordered_price;
  String item_unit;

  public ReplacementRenderer(float ordered_price) {
    setOpaque(true);
    this.item_ordered_price = ordered_price;
    setPreferredSize(new Dimension(100,40));
    setLayout(new GridLayout(1,0,0,0));

    itemId = new JLabel();
    add(itemId);

    itemName = new JLabel();
    add(itemName);

    itemQuantity = new JLabel();
    add(itemQuantity);

    itemPriceDelta = new JLabel();
    add(itemPriceDelta);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {
    if (isSelected) {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
    } else {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
    }

    Demand demand = (Demand) value;
    itemId.setText(demand.sku);
    itemName.setText(demand.name);

    // An ordered price of 3.00 at an offer price of 1.20 gives 2.5, which stays 2.5 for kg but
    // becomes 3 for pieces, since Math.round rounds halves up.
    float quantity = (this.item_ordered_price / demand.offer_price);
    if(!demand.unit.equalsIgnoreCase("g") && !demand.unit.equalsIgnoreCase("kg")) {
      quantity = Math.round(quantity);
    }
    itemQuantity.setText(Core.getInstance().weightFormater.format(quantity) + " " + demand.unit);

    // Difference between the cost of the shown quantity and the ordered price: 3 pieces at 1.20
    // cost 3.60, so delta is 0.60; for 2.5 kg it is 0.
    float delta = quantity * demand.offer_price - this.item_ordered_price;
    // Differences below one cent are shown as zero, hiding float rounding noise.
    if(Math.abs(delta) < 0.01) {
      delta = 0.f;
    }
    itemPriceDelta.setText(Core.getInstance().moneyFormater.format(delta) + " \u20ac");

    itemId.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    itemPriceDelta.setFont(new Font("Lucida Grande", Font.PLAIN, 24));

    // A relative check: 0.60 / 3.00 = 0.20 is not below 0.15, so that row is red. A zero ordered
    // price makes the ratio NaN or infinite, which also gives red.
    if (Math.abs(delta / this.item_ordered_price) < .15) {
      itemPriceDelta.setForeground(new Color(0, 155, 0));
    } else {
      itemPriceDelta.setForeground(new Color(155, 0, 0));
    }
    return this;
  }

}
