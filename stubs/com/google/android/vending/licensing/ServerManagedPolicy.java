// Stand-in for Google Play's licensing client (its server can't be reached here): the policy
// handed to LicenseChecker, which keeps no licence.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
