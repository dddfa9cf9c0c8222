package taldelio.model;

/**
 * Packing line model; the order of its station array is the line order that LineItem relies on.
 */
public class PackingLine extends ApiModel {
  public String name;
  public Boolean is_backwards;
  public PackingStation[] packing_stations;
  public Ride[] rides;
}
