/*
 * Tests small bridges that native calls. ErrorDialog shows a title and message from a string array
 * and reports its closing to native. LanguageGetter gives the default locale as language_COUNTRY.
 * Net.go starts a view intent only when some activity resolves it, and Net.sendMail wraps a mailto
 * intent in a chooser.
 */
package com.jalnodor.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.jalnodor.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

public class SystemCallsTest extends AppTestBase {

    @Test
    public void errorDialogShowsAndReportsItsClosing() {
        // Array order is title, then message.
        ErrorDialog.show(new String[]{"Save failed", "The disk is full"});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Save failed", shadowOf(dialog).getTitle().toString());
        assertEquals("The disk is full", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's dismissal runs on the main looper and the report then goes through the GL
        // thread, so both are run down before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        drainGLThread();
        assertTrue(nativeCalls().contains("onDialogClosed"));
    }

    @Test
    public void languageIsTheDefaultLocale() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            assertEquals("fr_FR", LanguageGetter.getSystemLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void linkOpensOnlyWhenAnAppCanOpenIt() {
        Net.go("https://example.org/news");
        // No activity resolves the link yet, so nothing starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // A resolver for the same view intent is registered, so the second call starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        Net.go("https://example.org/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/news", started.getDataString());
    }

    @Test
    public void mailGoesThroughAChooserAroundMailto() {
        // Array order is address, subject, body.
        Net.sendMail(new String[]{"help@example.org", "Bug", "It broke"});
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The address is carried in the mailto URI's scheme-specific part, not in an extra.
        assertEquals("help@example.org", mail.getData().getSchemeSpecificPart());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
