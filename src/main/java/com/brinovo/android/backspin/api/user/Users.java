package com.brinovo.android.backspin.api.user;

import android.support.annotation.NonNull;

/**
 * Collection of methods for dealing with users representing the client.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class Users {
	/**
	 * Creates a new user using the provided token.
	 * <br/>
	 * <b>NOTE</b>: Does not authenticate the user.
	 *
	 * @param token the user's token.
	 */
	@NonNull
	public static User fromToken(@NonNull String token) {
		// Only wraps the token. Nothing is checked or sent, so any string yields a User.
		return new UserImpl(token);
	}
}
