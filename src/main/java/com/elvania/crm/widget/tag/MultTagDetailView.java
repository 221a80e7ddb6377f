/*
 * Renders a horizontal row of fixed-size tag chips from a list of Tag objects, sorted by tag id
 * from highest to lowest, showing at most tagSize + 1 of them. setTagSize and setAddDetail only
 * store values that refreshView reads, so they must be called before setTags, which rebuilds every
 * child view. In detail mode the third chip becomes a "more" label whose click opens
 * TagPreviewActivity with the full tag list and the module stored by setModule.
 */
package com.elvania.crm.widget.tag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.customer.TagPreviewActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 多个tag标签显示
 * 使用方法：
 * 1.mTagView = new MultTagDetailView(mContext, null);
 * 2.把上一步view添加到界面
 * 3.mTagView.setTags(List<Tag> tags)
 */
public class MultTagDetailView extends LinearLayout implements View.OnClickListener {
    private LayoutInflater inflater;
    /**
     * Held by reference and sorted in place on every refresh, so the caller's list order changes
     * too.
     */
    private List<Tag> tags;
    /**
     * Highest chip index to show; 0 means unset and is replaced by 2 on the next refresh.
     */
    private int tagSize;
    private boolean isAddDetail;
    private Common.Module module;

    public MultTagDetailView(Context context) {
        super(context);
        init();
    }

    public MultTagDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflater = LayoutInflater.from(getContext());
    }

    /**
     * 设置tag并刷新显示
     *
     * @param tags
     */
    public void setTags(List<Tag> tags) {
        this.tags = tags;
        refreshView();
    }

    public List<Tag> getTags() {
        return tags;
    }

    private void refreshView() {
        removeAllViews();
        if (tags != null) {
            // Descending order by tag id, e.g. ids 3, 1, 2 end up as 3, 2, 1.
            Collections.sort(tags, new Comparator<Tag>() {
                @Override
                public int compare(Tag lhs, Tag rhs) {
                    return rhs.getTagid().compareTo(lhs.getTagid());
                }
            });
            if (tagSize == 0) {
                tagSize = 2;
            }
            // The bound is inclusive, so the default tagSize of 2 yields up to three chips, at
            // indices 0, 1 and 2.
            for (int i = 0; i < tags.size() && i <= tagSize; i++) {
                TextView textView = getTagView(tags.get(i), i);
                addView(textView, i);
            }
        }
    }

    private TextView getTagView(Tag tag, int position) {
        TextView textView = (TextView) inflater.inflate(R.layout.layout_tag_item_view, null);
        // A null colour or one shorter than six characters keeps the layout's default background.
        if (tag.getTagcolor() == null || tag.getTagcolor().length() < 6) {

        } else {
            // mutate() gives this chip its own drawable state, so recolouring it does not change
            // other views that share the same background resource.
            GradientDrawable myGrad = (GradientDrawable) textView.getBackground().mutate();
            if (isAddDetail) {
                // Prefixing 33 builds an ARGB string with alpha 0x33, about 20% opacity, e.g.
                // "FF0000" becomes "#33FF0000".
                myGrad.setColor(Color.parseColor("#33" + tag.getTagcolor()));
            } else
                myGrad.setColor(Color.parseColor("#" + tag.getTagcolor()));
        }
        // Every chip is a fixed 75 x 27 dp with a 7 dp gap on its left.
        LinearLayout.LayoutParams lParams = new LayoutParams(DisplayUtil
                        .dip2px(75), DisplayUtil.dip2px(27));
        lParams.leftMargin = DisplayUtil.dip2px(7);
        textView.setLayoutParams(lParams);
        String text = tag.getTagname();
        if (!TextUtils.isEmpty(text)) {

        }
        // Only index 2 becomes the "more" link, whatever tagSize is, and it is the only chip given
        // a click listener.
        if (position == 2 && isAddDetail) {
            text = "更多>>";
            textView.setOnClickListener(this);
        }
        textView.setText(text);
        return textView;
    }

    public void setTagSize(int tagSize) {
        this.tagSize = tagSize;
    }

    public void setAddDetail(boolean isAddDetail) {
        this.isAddDetail = isAddDetail;
    }

    @Override
    public void onClick(View v) {
        // A null or empty list makes the click do nothing; otherwise the whole list is passed, not
        // just the hidden tags, along with the module, which stays null unless setModule was
        // called.
        if (tags != null && tags.size() > 0) {
            Intent intent = new Intent(getContext(), TagPreviewActivity.class);
            intent.putExtra("tags", (ArrayList<Tag>) tags);
            intent.putExtra("module", module);
            getContext().startActivity(intent);
        }
    }

    public void setModule(Common.Module module) {
        this.module = module;
    }

}
