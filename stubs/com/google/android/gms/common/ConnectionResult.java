// Stand-in for Google Play services' connection result (sign-in is not rebuilt here): the outcome
// of a failed connect, whose resolution is the consent screen where the user signs in.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    public static final String ACTION_CONSENT = "com.google.android.gms.fitness.CONSENT";

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasResolution() {
        return errorCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startActivityForResult(new Intent(ACTION_CONSENT), requestCode);
        }
    }
}
