/*
 * Line item model that carries ordered and packed quantities, packing tolerances, the ids of the
 * stations that handle it, and links to a parent and a packed_for item. Its one method works out
 * where the item goes after the current station, reading the current station and the current line
 * from Core each time it runs.
 */
package taldelio.model;

import taldelio.Core;

public class LineItem extends ApiModel {
  public String name;
  public float quantity;
  public float full_quantity;
  public float ordered_quantity;
  public float ordered_full_quantity;
  public String sku;
  public float total;
  public float current_total;
  public float ordered_price;
  public float offer_price = 0.f;
  public String unit;
  public Boolean unit_can_calculation;
  public Boolean is_per_piece = false;
  public int packing_position;
  public String packed_at = "";
  public float packing_warn_offset_quantity;
  public float packing_limit_offset_quantity;
  public String variant_id;
  public String last_packing_station_id = "";
  public String[] packing_station_ids;
  public LineItem packed_for;
  public LineItem parent;
  public Boolean is_balancing;
  public Notice[] notices;
  
  // Returns the next station of this item that lies after the current station on the current line
  public PackingStation laterPackingStation() {

    if (this.packing_station_ids.length > 0) {
      // Becomes true once the current station has appeared in the item's own station list; only
      // ids that come after that point are candidates.
      boolean is_behind_current_station_at_item = false;
      for (int i=0; i < this.packing_station_ids.length; i++) {
        if (!this.packing_station_ids[i].equalsIgnoreCase(Core.getInstance().current_packing_station.id)){
          if (is_behind_current_station_at_item) {
            boolean is_behind_current_station = false;
            // For a candidate id, walks the stations of the current line and returns the first one
            // after the current station whose id matches, so the result lies later both in the
            // item's list and on the line. With item list [A,C,B], current A and line [A,B,C], C
            // is checked first and is found after A, so C is returned even though B is nearer.
            for (PackingStation packing_station : Core.getInstance().current_packing_line.packing_stations) {
              if(is_behind_current_station) {
                if(this.packing_station_ids[i].equalsIgnoreCase(packing_station.id)) {
                  return packing_station;
                }
              }
              if (packing_station.id.equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
                is_behind_current_station = true;
              }
            }
          }
        }
        if (this.packing_station_ids[i].equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
          is_behind_current_station_at_item = true;
        }
      }
    }
    // Null when the list is empty, when it lacks the current station, or when no later entry is
    // found after the current station on the line.
    return null;
  }
}
