/*
 * Renders the list of report checkers, where each item is an employee id held as a string. Each
 * row shows the user's icon, loaded asynchronously over a default placeholder, then the employee
 * name. A marker appears only when checkInfoMap holds an entry for that id with status 1; the map
 * is supplied separately and may be null, in which case no marker shows.
 */
package com.elvania.crm.adapter.workreport;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.workreport.WorkReportCheckInfo;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.widget.RoundCircleImageView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;

public class WorkReportCheckerAdapter extends DataAdapter<String> {

    private FragmentActivity context;

    private HashMap<Long, WorkReportCheckInfo> checkInfoMap;


    public WorkReportCheckerAdapter(FragmentActivity context,
                                 List<String> items) {
        super(context, items);
        this.context = context;
    }

    @Override
    public int[] getFindViewByIDs() {
        // View ids that renderData looks up through the holder: icon, name and check marker.
        return new int[]{R.id.work_report_checker_icon, R.id.work_report_checker_name,R.id.work_report_checker_isCheck};
    }


    /**
     * Replaces the map without refreshing; rows pick it up the next time they render.
     */
    public void setCheckInfoMap(HashMap<Long, WorkReportCheckInfo> checkInfoMap) {
        this.checkInfoMap = checkInfoMap;
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {

        return getResourceView(R.layout.work_report_checker_item);
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        final RoundCircleImageView userIcon = vh.getView(RoundCircleImageView.class, R.id.work_report_checker_icon);
        String itemId = getItemT(position);
        // The default icon is set first so a recycled row does not show the previous user's
        // picture while the new one loads.
        userIcon.setImageResource(R.mipmap.icon_user_default);
        if (!TextUtils.isEmpty(itemId)) {
            // Long.valueOf throws NumberFormatException if the id string is not numeric.
            UserIconUtil.loadUserIcon(Long.valueOf(itemId), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String iconUrl, View iconView, Bitmap bitmap) {
                    userIcon.setImageBitmap(bitmap);
                }

            });
            vh.getView(TextView.class, R.id.work_report_checker_name).setText(DataUtils.getEmployeeName(Long.valueOf(itemId)));

            TextView alreadyTv = vh.getView(TextView.class, R.id.work_report_checker_isCheck);
            boolean isAlready = false;
            // Status 1 means checked here; any other status, a missing entry or a null map leaves
            // the marker hidden.
            if (null != checkInfoMap && checkInfoMap.containsKey(Long.valueOf(itemId))) {
                WorkReportCheckInfo checkInfo = checkInfoMap.get(Long.valueOf(itemId));
                if (checkInfo.getStatus() == 1) {
                    isAlready = true;
                }
            }
            if (isAlready) {
                alreadyTv.setVisibility(View.VISIBLE);
            } else {
                alreadyTv.setVisibility(View.GONE);
            }
        }
    }
}
