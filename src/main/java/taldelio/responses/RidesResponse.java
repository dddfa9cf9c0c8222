/*
 * Carries an array of rides together with an error text returned alongside.
 */
package taldelio.responses;

import taldelio.model.Ride;

public class RidesResponse {
	public Ride[] rides;
	public String errors;
}
