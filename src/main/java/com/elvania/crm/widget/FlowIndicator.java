package com.elvania.crm.widget;

import android.widget.AdapterView;

/**
 * Receives view switch events and scroll offsets from the flow it is attached to.
 */
public interface FlowIndicator extends ViewFlower.ViewSwitchListener {
    /**
     * Set the current ViewFlow.
     * 
     * @param view
     */
    public void setViewFlow(AdapterView<?> view);

    public void onScrolled(int h, int v, int oldh, int oldv);
}
