/*
 * Carries an array of demands plus an error text, returned together.
 */
package taldelio.responses;

import taldelio.model.Demand;

public class DemandsResponse {
	public Demand[] demands;
	public String errors;
}
