/*
 * Supplies the twelve dial-pad keys in the order 1–9, *, 0, #, each drawn as an image with one of
 * two background selectors. getItem returns the key's character string for the click handler to
 * use.
 */
package com.elvania.crm.adapter.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvania.saas.crm.R;

public class CallKeyboardAdapter extends BaseAdapter {

    private String[] callDate = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };

    /**
     * Images line up with callDate by index, so "*" at 9 uses keyboard_10 and "#" at 11 uses
     * keyboard_11. Both arrays must change together.
     */
    private int[] callImag = new int[] { R.mipmap.keyboard_1, R.mipmap.keyboard_2, R.mipmap.keyboard_3,
            R.mipmap.keyboard_4, R.mipmap.keyboard_5, R.mipmap.keyboard_6, R.mipmap.keyboard_7,
            R.mipmap.keyboard_8, R.mipmap.keyboard_9, R.mipmap.keyboard_10, R.mipmap.keyboard_0,
            R.mipmap.keyboard_11 };

    private Context mContext;

    public CallKeyboardAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return callDate.length;
    }

    @Override
    public String getItem(int position) {
        return callDate[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.call_keyboard_item, null);
            holder.phoneImg = (ImageView) convertView.findViewById(R.id.item_call_keyboard_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Dividing by three gives the row in a three-wide grid. Rows 0–2 hold 1–9 and get the
        // normal selector, while row 3 holds *, 0 and # and gets the other one. For example,
        // position 10 ("0") gives 10/3 = 3.
        int index = position / 3;
        if (index >= 3) {
            convertView.setBackgroundResource(R.drawable.call_keyboard_not_color_selector);
        } else {
            convertView.setBackgroundResource(R.drawable.call_keyboard_selector);
        }

        holder.phoneImg.setImageResource(callImag[position]);
        return convertView;
    }

    class ViewHolder {
        ImageView phoneImg;

    }
}
