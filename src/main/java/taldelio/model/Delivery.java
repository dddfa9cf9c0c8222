/*
 * Delivery model that links an order, its boxes and a customer, with helpers for a box's position
 * and for the delivery's place in the ride.
 */
package taldelio.model;

import taldelio.Core;

public class Delivery extends ApiModel {
  public String state;
  public Order order;
  public Box[] boxes;
  public Customer customer;
  public Boolean has_returning_box;

  public Integer boxes_behind(String box_id) {
    for(int i=0; i< this.boxes.length; i++) {
      if(this.boxes[i].id.equalsIgnoreCase(box_id)) {
        // Counts the boxes after the match: with 4 boxes and a match at index 1 the result is
        // 4-1-1 = 2. An unknown id gives 0.
        return this.boxes.length - i - 1;
      }
    }
    return 0;
  }
  
  public Boolean is_last() {
    // Compares against the id of the last delivery of the current ride held by Core.
    return this.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[Core.getInstance().current_ride.deliveries.length-1].id);
  }
}
