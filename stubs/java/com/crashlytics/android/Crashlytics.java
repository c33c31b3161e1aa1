package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit, which no package registry serves: a plain kit object that the
 * Fabric stand-in accepts. It reports nothing.
 */
public class Crashlytics {
}
