// Stand-in for the githang viewpagerindicator library: told by a page that its tab (title, icon,
// unread count) changed, so the host refreshes the indicator.
package com.githang.viewpagerindicator;

public interface IndicatorUpdateListener {
    void notifyUpdate();
}
