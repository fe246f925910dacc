// Stand-in for Google Play's licensing client (its server can't be reached here). Its licence
// server always refuses: every check answers dontAllow with the not-licensed reason. No key,
// setting or date changes that.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	/** The reason that a refused check gives: not licensed. */
	private static final int NOT_LICENSED = 561;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}

	public void onDestroy() {
	}
}
