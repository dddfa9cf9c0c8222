/*
 * Carries a single ride together with an error text in one reply.
 */
package taldelio.responses;

import taldelio.model.Ride;

public class RideResponse {
	public Ride ride;
	public String errors;
}
