package taldelio.model;

/**
 * User model that holds name parts, email and an API key field.
 */
public class User extends ApiModel {
  public String first_name;
  public String last_name;
  public String email;
  public String spree_api_key;

}
