/*
 * Carries an array of packing lines together with an error text returned alongside.
 */
package taldelio.responses;

import taldelio.model.PackingLine;

public class PackingLinesResponse {
	public PackingLine[] packing_lines;
	public String errors;
}
