/*
 * Plain data holder for the text, date and category strings of a notice.
 */
package taldelio.model;

public class Notice {
  public String text;
  public String date;
  public String category;
}
