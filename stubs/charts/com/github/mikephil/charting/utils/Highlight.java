// Stand-in for MPAndroidChart 1.x (not served by Maven Central): only the members this app calls.
package com.github.mikephil.charting.utils;

/**
 * A highlighted value; the app only passes null arrays to clear highlights.
 */
public class Highlight {
}
