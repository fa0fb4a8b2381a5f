// Stand-in for a Google Play services API that a client is built with, such as Fitness.HISTORY_API.
package com.google.android.gms.common.api;

public final class Api {
}
