// Stand-in for Google Play's licensing client (its server can't be reached here): the callback
// that receives a check's answer.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
