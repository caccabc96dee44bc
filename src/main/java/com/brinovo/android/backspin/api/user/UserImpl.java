package com.brinovo.android.backspin.api.user;

import android.support.annotation.NonNull;

/**
 * Represents a user identified by a token.
 */
public class UserImpl implements User {
	private String token;

	/**
	 * Package-private, so outside code obtains instances through Users.fromToken.
	 */
	UserImpl(@NonNull String token) {
		this.token = token;
	}

	/**
	 * Gets the user's token.
	 */
	@NonNull
	@Override
	public String getToken() {
		return token;
	}
}
