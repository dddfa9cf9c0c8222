/*
 * Swing list cell renderer that shows each Demand as one row of four equal-width labels: SKU,
 * name, quantity, and full quantity with unit. One panel instance is reused for every cell, so
 * each call resets the colours and texts from the given value and then returns itself. Both
 * quantities go through the shared weight formatter held by Core.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.Demand;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class DemandsRenderer extends JPanel implements ListCellRenderer {
  JLabel itemId;
  JLabel itemName;
  JLabel itemQuantity;
  JLabel itemFullQuantity;

  public DemandsRenderer() {
    setOpaque(true);
    setPreferredSize(new Dimension(100, 40));
    // One row with a column count of zero gives one column for each label added below, all of
    // equal width.
    setLayout(new GridLayout(1,0,0,0));

    itemId = new JLabel();
    add(itemId);

    itemName = new JLabel();
    add(itemName);

    itemQuantity = new JLabel();
    add(itemQuantity);

    itemFullQuantity = new JLabel();
    add(itemFullQuantity);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {
    // Selection colours go on the panel; the labels take their background from it.
    if (isSelected) {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
    } else {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
    }


    itemId.setText(((Demand) value).sku);
    itemName.setText(((Demand) value).name);
    // A trailing star marks demands whose has_multiple_stations flag is true.
    if(((Demand) value).has_multiple_stations) {
      itemName.setText(((Demand) value).name + "*");
    }
    itemQuantity.setText(Core.getInstance().weightFormater.format(((Demand) value).quantity));
    // Only the full quantity carries the unit; the plain quantity is shown as a bare number.
    itemFullQuantity.setText(Core.getInstance().weightFormater.format(((Demand) value).full_quantity) + " " + ((Demand) value).unit);

    itemId.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    itemFullQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    return this;
  }
}
