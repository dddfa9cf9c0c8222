/*
 * Carries one delivery and an error text, returned together as one reply.
 */
package taldelio.responses;

import taldelio.model.Delivery;

public class LineItemResponse {
	public Delivery delivery;
	public String errors;
}
