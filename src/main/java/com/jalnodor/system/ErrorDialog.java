/*
 * Shows an alert built from a two-element array, title at index 0 and message at index 1, and
 * reports its closing to native code. The dialog is built and shown on the UI thread. Pressing OK
 * hands onDialogClosed to the GL thread, so the native callback runs there rather than on the UI
 * thread.
 */
package com.jalnodor.system;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalnodor.loader.JalnodorLoaderActivity;

public class ErrorDialog {
    public static void show(String[] title_message){
        String title = title_message[0];
        String message = title_message[1];
        JalnodorLoaderActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(JalnodorLoaderActivity.instance);
                builder.setTitle(title).setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                JalnodorLoaderActivity.instance.runOnGLThread(new Runnable(){
                                    public void run() {
                                        onDialogClosed();
                                    }
                                });
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    /**
     * Implemented in native code and called only after the OK button is pressed.
     */
    public static native void onDialogClosed();
}
