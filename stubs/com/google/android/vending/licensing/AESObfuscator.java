// Stand-in for Google Play's licensing client (its server can't be reached here): the obfuscator
// handed to ServerManagedPolicy, which stores nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
