// Stand-in for the githang viewpagerindicator library: told when a tab is tapped, with the tab
// selected before and the one tapped.
package com.githang.viewpagerindicator;

import android.view.View;

public interface OnPagerTabClickListener {
    void onClick(View view, int prePosition, int currentPosition);
}
