/*
 * Renders rows for FocusFans entries, each with an avatar, a name, a follow-state button and a
 * message button. On every bind the avatar is reset to a default image, then replaced when the
 * asynchronous icon load for that user id finishes. The follow button's image is chosen from the
 * entry's isSelfAttention flag.
 */
package com.elvania.crm.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.FocusFans;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.widget.RoundCircleImageView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class FocusFansAdapter extends DataAdapter<FocusFans> {

    private Activity activity;

    public FocusFansAdapter(Activity activity, List<FocusFans> items) {
        super(activity, items);

        this.activity = activity;
    }

    @Override
    public int[] getFindViewByIDs() {
        // Every id fetched through the view holder in renderData appears here, including the
        // department and position views.
        int[] findViewByIDs = { R.id.focus_fans_iamgeview, R.id.focus_fans_name, R.id.focus_fans_dept, R.id.focus_fans_position, R.id.btn_focus, R.id.btn_msg };
        return findViewByIDs;
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        int layoutId = R.layout.focus_fans_item;
        View view = getResourceView(layoutId);
        return view;
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View view) {
        final RoundCircleImageView roundCircleImageView = vh.getView(RoundCircleImageView.class, R.id.focus_fans_iamgeview);
        TextView focusFansName = vh.getView(TextView.class, R.id.focus_fans_name);
        TextView dept = vh.getView(TextView.class, R.id.focus_fans_dept);
        TextView position2 = vh.getView(TextView.class, R.id.focus_fans_position);
        ImageView btnFocus = vh.getView(ImageView.class, R.id.btn_focus);
        ImageView btnMsg = vh.getView(ImageView.class, R.id.btn_msg);

        FocusFans focusFans = getItemT(position);
        // Set before the load starts so a recycled row does not keep the previous user's picture
        // while the new one arrives.
        roundCircleImageView.setImageResource(R.mipmap.icon_user_default);

        // With a null entry, only the default avatar is applied.
        if (focusFans != null) {
            final Long userId = focusFans.getUserId();

            // Once loading completes, the bitmap is written straight into the view captured at
            // bind time.
            UserIconUtil.loadUserIcon(userId, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    roundCircleImageView.setImageBitmap(loadedImage);
                }
            });
            focusFansName.setText(focusFans.getRealName());

            // A true isSelfAttention picks btn_focused; otherwise btn_focus is shown.
            if (focusFans.isSelfAttention()) {
                btnFocus.setBackgroundResource(R.mipmap.btn_focused);
            }
            else {
                btnFocus.setBackgroundResource(R.mipmap.btn_focus);
            }

            btnMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Employee employee = null;
                    if (userId != null) {
                        employee = DataUtils.getEmployee(userId);
                    }
                    if (employee != null) {
                        List<Employee> emps = new ArrayList<Employee>();
                        emps.add(employee);
                    }
                }
            });
        }

    }
}
