/*
 * List cell renderer that shows a Ride as one row of three equal-width labels: name, delivery date
 * and state.
 */
package taldelio.renderer;

import taldelio.model.Ride;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * JList paints every ride row with this single reused panel. Texts and colours are overwritten on
 * each call, and any element that is not a Ride throws ClassCastException at the casts below.
 */
public class RideRenderer extends JPanel implements ListCellRenderer {
  JLabel rideName;
  JLabel rideDate;
  JLabel rideState;

  public RideRenderer() {
    setOpaque(true);
    // When no fixed cell height is set on the list, JList takes each row's height from this
    // preferred size, so every ride row is 40 pixels high.
    setPreferredSize(new Dimension(100, 40));
    // One row and open columns split the width into three equal parts for name, date and state.
    setLayout(new GridLayout(1,0,0,0));

    rideName = new JLabel();
    add(rideName);

    rideDate = new JLabel();
    add(rideDate);

    rideState = new JLabel();
    add(rideState);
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

    rideName.setText(((Ride) value).name);
    // The date is shown as the raw string the Ride holds, without any formatting.
    rideDate.setText(((Ride) value).delivery_date);
    rideState.setText(((Ride) value).state);

    rideName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    rideDate.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    rideState.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    return this;
  }
}
