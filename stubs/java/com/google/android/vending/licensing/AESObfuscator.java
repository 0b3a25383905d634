package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library's obfuscator of stored licence answers. The refusing
 * licence server stand-in leaves nothing to store, so nothing is obfuscated.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
