package be.zalbera.jfed.gts_highlevel.model;

/**
 * Holds a GTS token. The constructor stores it as given and does not reject null.
 */
public class GtsCredentials {
	private final String token;

	/**
	 * Creates a new instance.
	 *
	 * @param token     a GTS user token
 	 */
	public GtsCredentials(String token) {
		this.token = token;
	}

	/**
	 * Returns the user's GTS token.
	 */
	public String getToken() {
		return token;
	}
}
