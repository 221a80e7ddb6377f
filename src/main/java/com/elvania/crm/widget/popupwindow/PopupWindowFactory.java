/*
 * Static helpers that build one of the three popup windows, fill it, make it focusable and
 * dismissible by outside touches, give it an empty BitmapDrawable background and an animation
 * style, then show it below the anchor and return the shown window. Items are set before showing
 * so the adapter exists when the window appears, and the animation style is set before showing so
 * it applies to this showing. The list popups may replace the empty background in their own
 * showAsDropDown once the anchor resolves, while the grid popup keeps it.
 */
package com.elvania.crm.widget.popupwindow;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.elvania.crm.data.model.PopChild;
import com.elvania.crm.data.model.PopGroup;
import com.elvania.crm.data.model.PopModel;
import com.elvania.saas.crm.R;

import java.util.List;

public class PopupWindowFactory {
    /**
     * 工厂方法
     * 
     * @param anchor
     *            锚点view
     * @param items
     *            组对象
     * @param deptChilds
     *            部门列表
     * @param childs
     *            人员列表
     */
    public static ExpandableListPopupWindow createExpandableListPopupWindow(View anchor, List<PopGroup> items,
            List<PopChild> deptChilds, List<PopChild> childs, String topTitle, boolean isCentor) {
        // Relies on the no-argument constructor's half-width sizing, which applies when the
        // default content view is already in place.
        ExpandableListPopupWindow product = new ExpandableListPopupWindow();
        product.setItems(items, deptChilds, childs, topTitle, isCentor);
        product.setFocusable(true);
        product.setOutsideTouchable(true);
        product.setBackgroundDrawable(new BitmapDrawable());
        product.setAnimationStyle(R.style.Animation_top_center_scale);
        // Resolves to the centered placement of ExpandableListPopupWindow.
        product.showAsDropDown(anchor);
        return product;
    }

    public static ExpandableListPopupWindow createExpandableListPopupWindow(View anchor, List<PopGroup> items) {
        ExpandableListPopupWindow product = new ExpandableListPopupWindow();
        product.setItems(items);
        product.setFocusable(true);
        product.setOutsideTouchable(true);
        product.setBackgroundDrawable(new BitmapDrawable());
        product.setAnimationStyle(R.style.Animation_top_center_scale);
        product.showAsDropDown(anchor);
        return product;
    }

    public static NormalListPopupWindow createNormalListPopupWindow(Activity context, View anchor, List<PopModel> items,
            boolean isRight) {
        // The Activity is kept for the dimming that showAsDropDown applies.
        NormalListPopupWindow product = new NormalListPopupWindow(context);
        product.setItems(items);
        product.setFocusable(true);
        product.setOutsideTouchable(true);
        product.setBackgroundDrawable(new BitmapDrawable());
        // The animation's origin follows the same isRight flag as the placement: top right or top
        // center.
        if (isRight) {
            product.setAnimationStyle(R.style.Animation_top_right_scale);
        } else {
            product.setAnimationStyle(R.style.Animation_top_center_scale);
        }
        product.showAsDropDown(anchor, isRight);
        return product;
    }

    public static NormalListPopupWindow createCenterListPopupWindow(Activity context, View anchor,
            List<PopModel> items, String title) {
        NormalListPopupWindow product = new NormalListPopupWindow(context);
        // Passing the title here, before any adapter exists, lets the new adapter use it.
        product.setItems(items, title);
        product.setFocusable(true);
        product.setOutsideTouchable(true);
        product.setBackgroundDrawable(new BitmapDrawable());
        product.setAnimationStyle(R.style.Animation_top_center_scale);
        product.showAsDropDown(anchor, false);
        return product;
    }

    public static NormalListPopupWindow createNormalListPopupWindow(Activity context, View anchor,
            List<PopModel> items) {
        // Defaults to the right-hand placement.
        return createNormalListPopupWindow(context, anchor, items, true);
    }

    public static GridViewPopupWindow createGridViewPopupWindow(Activity context, View anchor, List<PopModel> items) {
        GridViewPopupWindow product = new GridViewPopupWindow();
        product.setItems(items);
        product.setFocusable(true);
        product.setOutsideTouchable(true);
        product.setBackgroundDrawable(new BitmapDrawable());
        product.setAnimationStyle(R.style.PopupAnimation_top_in_out);
        // Grid placement has no right or center choice; it uses the right-edge offset and the 7 dp
        // lift.
        product.showAsDropDown(anchor);
        return product;
    }
}
