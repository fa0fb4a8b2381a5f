// Stand-in for Google Play services' pending result of a call.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public interface PendingResult<R> {

    R await(long time, TimeUnit unit);
}
