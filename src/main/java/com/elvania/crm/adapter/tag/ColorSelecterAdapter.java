/*
 * Supplies square color swatches for an AdapterView from two parallel arrays of hex color strings
 * that have no leading '#'. One array gives each swatch's normal color and the other its pressed
 * color. Each swatch is a 40dp ImageView whose drawable is a rounded-rectangle selector, built
 * fresh on every bind.
 */
package com.elvania.crm.adapter.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvania.crm.util.DisplayUtil;

public class ColorSelecterAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Hex colors without '#', one per item; this array's length sets the item count, so pressed
	 * must hold at least as many entries.
	 */
	private String[] enabled;
	private String[] pressed;
	private final int cornerRadius = DisplayUtil.dip2px(6);
	private final int with = DisplayUtil.dip2px(40);

	public ColorSelecterAdapter(Context context, String[] enabled, String[] pressed) {
		this.context = context;
		this.enabled = enabled;
		this.pressed = pressed;
	}

	public String getPressedColor(int position) {
		return pressed[position];
	}

	@Override
	public int getCount() {
		return enabled.length;
	}

	@Override
	public String getItem(int position) {
		return enabled[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new AbsListView.LayoutParams(with, with));
			convertView = iv;
		}

		GradientDrawable enable = new GradientDrawable();
		enable.setCornerRadius(cornerRadius);
		enable.setColor(Color.parseColor("#".concat(getItem(position))));

		GradientDrawable press = new GradientDrawable();
		press.setCornerRadius(cornerRadius);
		press.setColor(Color.parseColor("#".concat(getPressedColor(position))));

		StateListDrawable selector = new StateListDrawable();
		// The pressed state is added before the enabled one because a StateListDrawable uses the
		// first entry that matches, and a pressed view is normally also enabled; in the other
		// order the pressed color would never show.
		selector.addState(new int[] { android.R.attr.state_pressed }, press);
		selector.addState(new int[] { android.R.attr.state_enabled }, enable);

		((ImageView) convertView).setImageDrawable(selector);
		return convertView;
	}
}
