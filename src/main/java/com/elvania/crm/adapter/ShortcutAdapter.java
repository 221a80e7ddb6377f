/*
 * Turns a list of Shortcut entries into rows inflated from a layout the caller chooses. Each row
 * shows an icon loaded from the image server, a name and a tips line. That layout must contain the
 * shortcut_item_icon, shortcut_item_name and shortcut_item_tips views. These are looked up once
 * per inflated view and kept in a ViewHolder stored in the view's tag.
 */
package com.elvania.crm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.Shortcut;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ShortcutAdapter extends BaseAdapter {

    private List<Shortcut> items = new ArrayList<Shortcut>();
    private int layoutId;
    @SuppressWarnings("unused")
    private View.OnClickListener onClickListener;

    /**
     * items must be non-null here, because ArrayList.addAll throws on a null collection.
     */
    public ShortcutAdapter(List<Shortcut> items, int layoutId) {
        super();
        this.items.addAll(items);
        this.layoutId = layoutId;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Returns the adapter's own list, so changes made through it show up after the next refresh.
     */
    public List<Shortcut> getItems() {
        return this.items;
    }

    /**
     * Clears first, so passing null empties the adapter. notifyDataSetChanged is not called.
     */
    public void setItems(List<Shortcut> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Shortcut getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        ViewHolder viewHolder = null;
        // Only a newly inflated view runs findViewById; recycled views reuse the holder from their
        // tag.
        if (convertView == null) {
            LayoutInflater inflater = MainApplication.getInstance().getInflater();
            convertView = inflater.inflate(this.layoutId, null);
            viewHolder = new ViewHolder();
            viewHolder.scIcon = (ImageView) convertView.findViewById(R.id.shortcut_item_icon);
            viewHolder.scView = (TextView) convertView.findViewById(R.id.shortcut_item_name);
            viewHolder.scTipsView = (TextView) convertView.findViewById(R.id.shortcut_item_tips);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The icon URL is the current user's image server followed by the shortcut's imageurl. The
        // speech_mic image is passed in all three image arguments.
        ImageUtil.loadImage(DataUtils.getImageServer(DataUtils.getUserId()) + this.getItem(position).getImageurl(),
                viewHolder.scIcon, 0, R.mipmap.speech_mic, R.mipmap.speech_mic, R.mipmap.speech_mic, null);
        // The name line comes from objectdesc and the tips line from des.
        viewHolder.scView.setText(this.getItem(position).getObjectdesc());
        viewHolder.scTipsView.setText(this.getItem(position).getDes());
        return convertView;

    }

    class ViewHolder {
        ImageView scIcon;
        TextView scView;
        TextView scTipsView;
    }
}
