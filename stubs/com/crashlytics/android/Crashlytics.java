/*
 * Stand-in for Crashlytics, the crash reporting kit: no registry serves it and no such service is
 * here, so it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
