/*
 * Shows form templates as list rows with a name and an icon, reusing row views through a
 * ViewHolder. setItems copies the given list into the adapter's own list, so later changes to the
 * caller's list do not show up here.
 */
package com.elvania.crm.adapter.approval;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.form.FormTemplate;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ApprovalFormTypeAdapter extends BaseAdapter {


    /**
     * Never null; setItems only clears and refills it.
     */
    private List<FormTemplate> items = new ArrayList<FormTemplate>();

    public ApprovalFormTypeAdapter(List<FormTemplate> items) {
        super();
        setItems(items);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FormTemplate getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * A null or empty argument leaves the adapter empty; the caller must call notifyDataSetChanged
     * after replacing items.
     */
    public void setItems(List<FormTemplate> items){
        this.items.clear();
        if(items !=null  && items.size()>0){
            this.items.addAll(items);
        }
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; recycled views reuse the
        // ViewHolder stored in the tag.
        if (view == null) {
            view = MainApplication.getInstance().getInflater().inflate(R.layout.approval_form_type_item, null);
            
            holder = new ViewHolder();
            holder.formIcon = (ImageView) view.findViewById(R.id.form_icon);
            holder.formName = (TextView) view.findViewById(R.id.form_name);
            
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        
        FormTemplate item = items.get(index);
        if (null != item) {
            view.setContentDescription(item.getName());
            holder.formName.setText(item.getName());
            
            // relative icon paths are resolved against the access url
            String imageUrl = item.getIcon();
            // URLs containing "assets.example" are used as they are. Any other value, including an
            // empty one, is appended to the access url, so "icons/a.png" becomes the access url
            // followed by "/icons/a.png", and null becomes the access url plus "/".
            if(!StringUtils.hasLength(imageUrl) || !imageUrl.contains("assets.example")){
                imageUrl = Config.getAccessUrl().concat("/").concat(imageUrl == null ? "" : imageUrl);
            }
            // approval_out is passed twice, once per drawable slot, so it serves as the
            // placeholder and fallback image.
            ImageUtil.loadImage(imageUrl, holder.formIcon, 10, null, R.mipmap.approval_out, R.mipmap.approval_out, null);
        }
        return view;
    }
    
    class ViewHolder{
        ImageView formIcon;
        TextView formName;
    }
}
