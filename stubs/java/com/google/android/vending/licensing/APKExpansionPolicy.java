package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's expansion-file policy. The licence server stand-in
 * refuses every check and sends no expansion files, so there is no URL or name for any index.
 */
public class APKExpansionPolicy {
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public String getExpansionURL(int index) {
        return null;
    }

    public String getExpansionFileName(int index) {
        return null;
    }
}
