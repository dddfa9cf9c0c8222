/*
 * Base type that gives every API model a string id, which ApplicationHelper matches on.
 */
package taldelio.model;

public class ApiModel {
  public String id;
}
