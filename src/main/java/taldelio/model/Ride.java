/*
 * Ride model that keeps its deliveries in order and chooses which delivery the current station
 * works on next.
 */
package taldelio.model;

import taldelio.Core;

public class Ride extends ApiModel {
  public String name;
  public String delivery_date;
  public String state;
  public Delivery[] deliveries;
  public PackingLine[] packing_lines;
  public Demand[] demands;

  public Delivery getDeliveryToPack() {
    // A control station always takes the first delivery and does not look at any items.
    if(Core.getInstance().current_packing_station.is_control) {
      return this.deliveries[0];
    } else {
      for (Delivery delivery : this.deliveries) {
        LineItem itemToPack = delivery.order.itemToPack();
        if(null != itemToPack) {
          return delivery;
        }
        // A first station also takes the first delivery that has no boxes yet, even when none of
        // its items can be packed there.
        if(Core.getInstance().current_packing_station.is_first && delivery.boxes.length == 0) {
          return delivery;
        }
      }
    }
    return null;
  }

  public Delivery nextDelivery(String currentDeliveryId) {
    for(int i=0; i < this.deliveries.length; i++) {
      if(this.deliveries[i].id.equalsIgnoreCase(currentDeliveryId)) {
        // Returns null both when the current delivery is the last one and when the id is not
        // found.
        if(i+1 < this.deliveries.length) {
        return this.deliveries[i+1];
        } else {
          return null;
        }
      }
    }
    return null;
  }
}
