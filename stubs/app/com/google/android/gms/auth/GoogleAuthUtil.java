// Stand-in for Google Play services' GoogleAuthUtil (sign-in): gives an OAuth token for a Google
// account on the device (the host's AccountManager) and clears it on request. Tokens live in JVM
// system properties, so the local Picasa server sees them whatever class loader it runs in:
// "gms.auth.token.<token>" = account (valid tokens; remove one to revoke it at the server) and
// "gms.auth.cache.<account> <scope>" = the token getToken hands out until clearToken.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static synchronized String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				String token = System.getProperty("gms.auth.cache." + accountName + " " + scope);
				if (token == null) {
					// Makes a local random token per account and scope; the real call obtains one
					// from Google.
					token = UUID.randomUUID().toString();
					System.setProperty("gms.auth.cache." + accountName + " " + scope, token);
					System.setProperty("gms.auth.token." + token, accountName);
				}
				return token;
			}
		}
		throw new GoogleAuthException("No account " + accountName + " on the device");
	}

	public static synchronized void clearToken(Context context, String token) {
		System.clearProperty("gms.auth.token." + token);
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("gms.auth.cache.") && token.equals(System.getProperty(key))) {
				System.clearProperty(key);
			}
		}
	}
}
