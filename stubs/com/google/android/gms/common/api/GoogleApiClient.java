// Stand-in for Google Play services' API client (sign-in is not rebuilt here). Whether a connect
// succeeds is the device's sign-in state: nobody is signed in until a test or the example calls
// setSignInState, as the user signing in on the consent screen would.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks = listener;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, failedListener);
        }
    }

    private static volatile int signInState = ConnectionResult.SIGN_IN_REQUIRED;
    private static final List<GoogleApiClient> connectedClients = new ArrayList<>();

    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** The user's part: SUCCESS once signed in and granted, SERVICE_MISSING where sign-in can't be. */
    public static void setSignInState(int connectionResultCode) {
        signInState = connectionResultCode;
    }

    /** The device's part: the connection of every connected client drops for the given cause. */
    public static void dropConnections(int cause) {
        for (GoogleApiClient client : new ArrayList<>(connectedClients)) {
            client.disconnect();
            client.callbacks.onConnectionSuspended(cause);
        }
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        // The outcome comes later on the main thread, as from the Google Play services app.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return; // disconnected before the outcome
            }
            connecting = false;
            if (signInState == ConnectionResult.SUCCESS) {
                connected = true;
                connectedClients.add(this);
                callbacks.onConnected(null);
            } else {
                failedListener.onConnectionFailed(new ConnectionResult(signInState));
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        connectedClients.remove(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
