/*
 * Order model whose itemToPack picks the first line item, in array order, that the current station
 * in Core should pack next.
 */
package taldelio.model;

import taldelio.Core;

public class Order extends ApiModel {
  public float total;
  public float ordered_total;
  public LineItem[] line_items;

  public LineItem itemToPack() {
    for (LineItem line_item : this.line_items) {
      boolean is_in_packing_station = false;
      for (String station_id: line_item.packing_station_ids) {
        if (station_id.equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
          is_in_packing_station = true;
        }
      }
      boolean was_skipped = false;
      if (line_item.last_packing_station_id != null) {
        if (line_item.last_packing_station_id.equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
          was_skipped = true;
        }
      }
      // An item qualifies only if it lists the current station, was not last handled at this
      // station, has a null packed_at, and has an ordered quantity above zero; when no item
      // qualifies the method returns null.
      if (!was_skipped && line_item.packed_at == null && is_in_packing_station && line_item.ordered_quantity > 0) {
        return line_item;
      }
    }

    return null;
  }
}
