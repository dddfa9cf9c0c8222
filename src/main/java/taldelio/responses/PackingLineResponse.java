/*
 * Carries a single packing line together with an error text in one reply.
 */
package taldelio.responses;

import taldelio.model.PackingLine;

public class PackingLineResponse {
	public PackingLine packing_line;
	public String errors;
}
