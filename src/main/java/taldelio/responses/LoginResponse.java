/*
 * Carries the logged-in user together with an error text in one reply.
 */
package taldelio.responses;

import taldelio.model.User;

public class LoginResponse {
	public User user;
	public String errors;
}
