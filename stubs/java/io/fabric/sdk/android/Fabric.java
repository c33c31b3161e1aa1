package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK, which no package registry serves. with() only logs the kits it is
 * given: no crash report is collected or sent anywhere.
 */
public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "stand-in started with " + kits.length + " kit(s); no crash reports are sent");
        return INSTANCE;
    }
}
