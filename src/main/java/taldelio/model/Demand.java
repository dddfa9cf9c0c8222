/*
 * Plain data holder for a demanded product: identifiers, quantities, unit, offer price and value,
 * and flags that the renderers read.
 */
package taldelio.model;

public class Demand {
  public String name;
  public String sku;
  public String variant_id;
  public Float quantity;
  public float full_quantity;
  public String unit;
  public float offer_price;
  public float offer_value;
  public Boolean unit_can_calculation;
  public Boolean has_multiple_stations;
  public Boolean is_balancing;

}
