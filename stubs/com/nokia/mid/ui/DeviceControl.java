// Stand-in for the Nokia device API's backlight control, which no package registry serves.
// It only remembers the level last asked for; there is no real backlight under the emulator.
package com.nokia.mid.ui;

public class DeviceControl {
    public static volatile int lastLights = -1;

    private DeviceControl() {
    }

    /**
     * Ignores num, unlike Nokia's, which picks the light.
     */
    public static void setLights(int num, int level) {
        lastLights = level;
    }
}
