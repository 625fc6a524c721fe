/*
 * Stand-in for Fabric, which starts crash reporting kits such as Crashlytics: no registry serves
 * it and no such service is here, so starting does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
