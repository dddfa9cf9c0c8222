/*
 * Holds one box, its delivery and an error text together.
 */
package taldelio.responses;

import taldelio.model.Box;
import taldelio.model.Delivery;

public class BoxResponse {
	public Box box;
	public Delivery delivery;
	public String errors;
}
