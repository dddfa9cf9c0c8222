/*
 * List cell renderer for line items that colours each row by packing status and shows a sortiment
 * icon, the name and the quantity at fixed pixel positions. A packed item is judged against its
 * warning and limit tolerances. An unpacked item still due at a later station on the current line
 * gets light green. The item that Core marks as current is shown in light blue over everything
 * else. Selection is ignored. Because the same panel is reused for every cell, each branch sets
 * the background and label colours afresh.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.LineItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class LineItemsRenderer extends JPanel implements ListCellRenderer {
  ImageIcon itemSortimentImage;
  JLabel itemIsSortiment;
  JLabel itemName;
  JLabel itemQuantity;
  Color whiteColor = new Color(255, 255, 255);
  Color greenColor = new Color(0, 150, 0);
  Color orangeColor = new Color(150, 150, 0);
  Color redColor = new Color(150, 0, 0);

  public LineItemsRenderer() {
    setOpaque(true);
    // With a null layout the labels are placed only by the bounds set below.
    setLayout(null);
    setPreferredSize(new Dimension(320, 24));

    ImageIcon itemSortimentImage = new ImageIcon(this.getClass().getResource("/res/sortiment.png"));
    itemIsSortiment = new JLabel(itemSortimentImage);
    itemIsSortiment.setBounds(new Rectangle(0, 2, 20, 20));
    add(itemIsSortiment);

    itemName = new JLabel();
    itemName.setBounds(new Rectangle(22, 2, 190, 20));
    add(itemName);

    itemQuantity = new JLabel();
    itemQuantity.setBounds(new Rectangle(210, 2, 120, 20));
    add(itemQuantity);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {
    setBackground(list.getBackground());
    setForeground(list.getForeground());
    LineItem this_item = (LineItem) value;
    // An item counts as packed as soon as packed_at is non-null.
    if (this_item.packed_at != null) {

      setBackground(new Color(230, 230, 230));
      // For weighed units the ordered and packed full quantities are compared; an item in any
      // other unit is green once packed.
      if ((this_item.unit.equalsIgnoreCase("g") || this_item.unit.equalsIgnoreCase("kg"))) {
        float delta = Math.abs(this_item.ordered_full_quantity - this_item.full_quantity);
        // The offsets are divided by 1000 before they are compared with the absolute difference.
        // Warn 20 and limit 50 give bounds 0.02 and 0.05, so a delta of 0.03 is orange, 0.06 is
        // red and 0.01 is green.
        if (delta >= this_item.packing_warn_offset_quantity / 1000 && delta < this_item.packing_limit_offset_quantity / 1000) {
          setBackground(orangeColor);
          itemName.setForeground(whiteColor);
          itemQuantity.setForeground(whiteColor);
        } else if (delta >= this_item.packing_limit_offset_quantity / 1000){
          setBackground(redColor);
          itemName.setForeground(whiteColor);
          itemQuantity.setForeground(whiteColor);
        } else {
          setBackground(greenColor);
          itemName.setForeground(whiteColor);
          itemQuantity.setForeground(whiteColor);
        }


      } else {
        setBackground(greenColor);
        itemName.setForeground(whiteColor);
        itemQuantity.setForeground(whiteColor);
      }
    } else if(this_item.laterPackingStation() != null) {
      setBackground(new Color(200,250,200));
      // The labels take the panel foreground set from the list above, which clears any white text
      // left by a previously painted packed row.
      itemName.setForeground(getForeground());
      itemQuantity.setForeground(getForeground());
    } else {
      setBackground(list.getBackground());
      itemName.setForeground(getForeground());
      itemQuantity.setForeground(getForeground());
    }
    // The current-item highlight is applied last, so it overrides the status colours. It is
    // checked only while Core has a current delivery, and it changes only the background, so a
    // packed row keeps white text on the blue.
    if(Core.getInstance().current_delivery != null) {
      LineItem current_item = Core.getInstance().current_item;
      if (current_item != null) {
        if (current_item.id.equalsIgnoreCase(this_item.id)) {
          setBackground(new Color(200,200,250));
        }
      }
    }
    // The sortiment icon is shown only for items that have a parent.
    if(this_item.parent != null) {
      itemIsSortiment.setVisible(true);
    } else {
      itemIsSortiment.setVisible(false);
    }

    itemName.setText(this_item.name);
    itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
    // A balancing item that is not sold per piece always shows kg, whatever its unit; every other
    // item shows its own unit.
    if (this_item.is_balancing) {
      if (this_item.is_per_piece) {
        itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " " + this_item.unit);
      } else {
        itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " kg");
      }
    } else {
      itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " " + this_item.unit);
    }
    itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
    return this;
  }
}
