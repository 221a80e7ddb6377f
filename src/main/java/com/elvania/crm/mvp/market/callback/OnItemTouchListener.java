/*
 * Callback that receives a touch event together with the position it happened at.
 */
package com.elvania.crm.mvp.market.callback;

import android.view.MotionEvent;

public interface OnItemTouchListener {
	public void onItemTouch(int position, MotionEvent ev);
}
