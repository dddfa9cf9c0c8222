/*
 * Box model that adds an EAN string to the inherited id.
 */
package taldelio.model;

public class Box extends ApiModel {
  public String ean;
}
