/*
 * Customer model with name parts and notices; fullName joins the first and last name with one
 * space.
 */
package taldelio.model;

public class Customer extends ApiModel {
  public String first_name;
  public String last_name;
  public Notice[] notices;
  
  public String fullName() {
    return this.first_name + " " + this.last_name;
  }
}
