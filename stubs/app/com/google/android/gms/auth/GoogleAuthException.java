// Stand-in for Google Play services' auth exception (com.google.android.gms.auth): thrown by the
// GoogleAuthUtil stand-in when no token can be had.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
