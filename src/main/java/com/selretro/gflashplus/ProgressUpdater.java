/*
 * Callback for passing a progress message string to whatever displays it.
 */
package com.selretro.gflashplus;

public interface ProgressUpdater {
    public void updateProgressMessage(String megs);
}
