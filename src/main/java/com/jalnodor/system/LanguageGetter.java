/*
 * Returns the default locale's toString form, for example "en_US".
 */
package com.jalnodor.system;

import java.util.Locale;

public class LanguageGetter {
    public static String getSystemLanguage(){
        Locale locale = Locale.getDefault();
        return locale.toString();
    }
}
