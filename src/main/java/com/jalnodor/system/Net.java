/*
 * Hands web links and email drafts to other apps through intents started from
 * JalnodorLoaderActivity.instance.
 */
package com.jalnodor.system;

import android.content.Intent;
import android.net.Uri;

import com.jalnodor.loader.JalnodorLoaderActivity;

public class Net {
    public static void go(final String url){
        JalnodorLoaderActivity activity = JalnodorLoaderActivity.instance;
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // When no app can handle the URI, the method returns without doing anything instead of
        // calling startActivity.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
    public static void sendMail(final String [] emails_subject_text) {
        // The array order is address, subject, body.
        String email = emails_subject_text[0];
        String subject = emails_subject_text[1];
        String text = emails_subject_text[2];
        JalnodorLoaderActivity activity = JalnodorLoaderActivity.instance;
        // The mailto URI limits the targets to mail apps.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser titled "Send Report" lets the user pick the mail app.
        activity.startActivity(Intent.createChooser(emailIntent, "Send Report"));
    }
}
