package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's checker. Its licence server cannot be had here, so
 * this one always refuses: every check answers dontAllow.
 */
public class LicenseChecker {
    /**
     * The reason given with every refusal.
     */
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
