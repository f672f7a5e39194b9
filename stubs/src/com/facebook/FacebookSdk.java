// Stand-in for Facebook's SDK (com.facebook.FacebookSdk), an attribution service with no server
// here: switching it on has nothing to start.
package com.facebook;

public final class FacebookSdk {

	public static void setAutoInitEnabled(boolean flag) {
	}

	/**
	 * Empty here; the SDK initializes itself.
	 */
	public static void fullyInitialize() {
	}
}
