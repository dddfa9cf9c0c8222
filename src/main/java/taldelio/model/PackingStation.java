package taldelio.model;

/**
 * Station model with name, position, and flags marking first and control stations.
 */
public class PackingStation extends ApiModel {
  public String name;
  public String packing_station_id;
  public int position;
  public Boolean is_first;
  public Boolean is_control;
}
