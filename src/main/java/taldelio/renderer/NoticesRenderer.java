/*
 * List cell renderer that lays out a Notice's date, category and text as three labels at fixed
 * pixel positions in a row 1100 by 30 pixels. The single panel is reused for every cell, so each
 * call sets the selection colours and all three texts from the given value before returning
 * itself.
 */
package taldelio.renderer;

import taldelio.model.Notice;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class NoticesRenderer extends JPanel implements ListCellRenderer {
  JLabel itemDate;
  JLabel itemCategory;
  JLabel itemText;

  public NoticesRenderer() {
    setOpaque(true);
    // Without a layout manager, only the bounds set below position the labels.
    setLayout(null);
    setPreferredSize(new Dimension(1100, 30));

    itemDate = new JLabel();
    itemDate.setBounds(new Rectangle(0, 0, 120, 30));
    add(itemDate);

    itemCategory = new JLabel();
    itemCategory.setBounds(new Rectangle(130, 0, 160, 30));
    add(itemCategory);

    itemText = new JLabel();
    itemText.setBounds(new Rectangle(290, 0, 810, 30));
    add(itemText);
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


    // The strings are shown exactly as stored; no date formatting happens here.
    itemDate.setText(((Notice) value).date);

    itemCategory.setText(((Notice) value).category);

    itemText.setText(((Notice) value).text);

    itemDate.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    itemCategory.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    itemText.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    return this;
  }
}
