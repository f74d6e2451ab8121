/*
 * Static holders for the app context and settings, read by KaiDroidMethods.
 */
package de.ixnovo.kaidroid;

import android.content.Context;

public class KaiDroidGlobals {
    public static Context context;
    public static Settings settings;
}
