/*
 * List cell renderer that shows a PackingStation as its position and name.
 */
package taldelio.renderer;

import taldelio.model.PackingStation;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * JList reuses this one panel for every row: it calls getListCellRendererComponent per cell and
 * paints the returned component. All row state must therefore be set again on each call.
 */
public class PackingStationRenderer extends JPanel implements ListCellRenderer {
  JLabel stationPosition;
  JLabel stationName;

  public PackingStationRenderer() {
    setOpaque(true);
    // One row with any number of columns gives each of the two labels an equal share of the width.
    setLayout(new GridLayout(1,0,0,0));

    stationPosition = new JLabel();
    add(stationPosition);

    stationName = new JLabel();
    add(stationName);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {
    // Colours are reset on every call, because the reused panel would otherwise keep the previous
    // row's selection highlight.
    if (isSelected) {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
    } else {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
    }

    // Every list element must be a PackingStation; any other value throws ClassCastException at
    // these casts.
    stationPosition.setText(Integer.toString(((PackingStation) value).position));
    stationName.setText(((PackingStation) value).name);

    stationPosition.setFont(new Font("Lucida Grande", Font.PLAIN, 16));
    stationName.setFont(new Font("Lucida Grande", Font.PLAIN, 16));
    return this;
  }
}
