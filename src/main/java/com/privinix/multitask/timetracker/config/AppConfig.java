/*
 * Build flags and the app's store page link, held as static final constants, so code branching on
 * them is fixed at compile time.
 */
package com.privinix.multitask.timetracker.config;

public class AppConfig {

    public static final boolean isRelease = true;
    public static final boolean isShowTestMenu = false;

    public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.privinix.multitask.timetracker";
}
