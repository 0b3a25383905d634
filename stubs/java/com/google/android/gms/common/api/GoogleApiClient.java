package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * Stand-in for the Play services API client, which is not served here and whose sign-in service
 * is not rebuilt. Connecting always signs in the one local player; onConnected comes later, on the
 * main thread, as a real connection's answer does.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    private final Handler handler;
    private final ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.handler = new Handler(context.getMainLooper());
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect in the meantime drops the answer.
                if (connecting) {
                    connecting = false;
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
