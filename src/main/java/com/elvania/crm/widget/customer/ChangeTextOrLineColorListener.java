/*
 * Callback contract that takes a clicked view plus a text view and a line view to recolor.
 */
package com.elvania.crm.widget.customer;

import android.view.View;
import android.widget.TextView;

public interface ChangeTextOrLineColorListener {
	public void setTextColorAndLineColor(View v, TextView textView, TextView line);
}
