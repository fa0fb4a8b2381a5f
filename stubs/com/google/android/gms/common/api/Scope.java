// Stand-in for Google Play services' OAuth scope (sign-in is not rebuilt here).
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
