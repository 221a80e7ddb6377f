// Stand-in for the NetEase IM SDK: the status bar notification settings (ring and vibrate) the stand-in keeps.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public class StatusBarNotificationConfig implements Serializable {
    public boolean ring = true;
    public boolean vibrate = true;

    public StatusBarNotificationConfig copy() {
        StatusBarNotificationConfig c = new StatusBarNotificationConfig();
        c.ring = ring;
        c.vibrate = vibrate;
        return c;
    }
}
