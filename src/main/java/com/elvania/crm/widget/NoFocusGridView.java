/*
 * A GridView that refuses focus: requestFocus(int, Rect) returns false without calling the
 * GridView implementation, so focus requests routed through it are declined.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoFocusGridView extends GridView {

	public NoFocusGridView(Context context) {
		super(context);
	}

	public NoFocusGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NoFocusGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		return false;
	}

}
