// Stand-in for the phone maker's com.nokia.mid.ui.DeviceControl. The backlight is a device of the
// phone, so setLights does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
