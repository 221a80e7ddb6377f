/*
 * Shows a list of CustomItem entries in a swipe-menu RecyclerView. Each position's view type
 * depends on whether its item has a swipe menu. The SwipeMenuAdapter base builds rows through
 * onCreateContentView and onCompatCreateViewHolder. onBindViewHolder copies the edit flag and both
 * adapter listeners into the holder before calling setData. As a result, a listener set after a
 * row is bound only reaches that row when it is bound again.
 */
package com.elvania.crm.mvp.market.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.callback.OnItemClickListener;
import com.elvania.crm.mvp.market.callback.OnItemTouchListener;
import com.elvania.crm.widget.swipe.SwipeMenuAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

public class MenuAdapter extends SwipeMenuAdapter<MenuAdapter.DefaultViewHolder> {

    private OnItemTouchListener mOnItemTouchListener;
    private OnItemClickListener mOnClickListener;
    /**
     * Held by reference, so changes the caller makes to this list appear only after the adapter is
     * refreshed.
     */
    private List<CustomItem> items;//添加数据源
    /**
     * Fixed at construction and handed to every holder on bind; it decides whether swipeable rows
     * show their icon.
     */
    private boolean isEdit;

    public static final int VIEW_TYPE_MENU_NONE = 1;
    public static final int VIEW_TYPE_MENU_SINGLE = 2;

    public MenuAdapter(List<CustomItem> titles,boolean isEdit){
        items = titles;
        this.isEdit = isEdit;
    }

    public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
        mOnItemTouchListener = onItemTouchListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an item whose isHasSwipeMenu is true gets type 2 and all others get type 1.
        return items.get(position).isHasSwipeMenu() ? VIEW_TYPE_MENU_SINGLE : VIEW_TYPE_MENU_NONE;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        // The parent is not attached here because RecyclerView adds row views itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.swap_recyleview_layout_item, parent, false);
    }

    @Override
    public DefaultViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new DefaultViewHolder(realContentView);
    }

    @Override
    public void onBindViewHolder(DefaultViewHolder holder, int position) {
        // The flag must be set before setData, which reads it to decide the icon's visibility.
        holder.setIsEdit(isEdit);
        holder.setOnItemTouchListener(mOnItemTouchListener);
        holder.setOnClickListener(mOnClickListener);
        holder.setData(items.get(position));
    }

    static class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener,View.OnClickListener{
        OnItemTouchListener mOnItemTouchListener;
        OnItemClickListener onClickListener;
        boolean ismEdit;
        TextView tvTitle;
        TextView tvContent;
        ImageView imageView;
        TextView imageButton;

        DefaultViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            imageView = (ImageView) itemView.findViewById(R.id.iv_icon);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            imageButton = (TextView) itemView.findViewById(R.id.market_sign_add_more);
            // Touches on the icon go to the adapter's touch listener, and clicks on the add
            // control go to its click listener.
            imageView.setOnTouchListener(this);
            imageButton.setOnClickListener(this);
        }

        void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
            mOnItemTouchListener = onItemTouchListener;
        }
        void setIsEdit(boolean isEdit) {
           this.ismEdit = isEdit;
        }

        public void setOnClickListener(OnItemClickListener onItemClickListener) {
            onClickListener = onItemClickListener;
        }

        public void setData(CustomItem info) {
            tvTitle.setText(info.getLable());
            // An id of 5 shows the title and possibly the icon. An id of 0 or below hides both and
            // shows only the add control.
            if(info.getId() > 0){
                tvTitle.setVisibility(View.VISIBLE);
                // The icon needs both a swipe menu on the item and edit mode; either one alone
                // hides it.
                if(info.isHasSwipeMenu() && ismEdit){
                    imageView.setVisibility(View.VISIBLE);
                }else{
                    imageView.setVisibility(View.GONE);
                }
                imageButton.setVisibility(View.GONE);
            }else{
                tvTitle.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                imageButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mOnItemTouchListener != null)
                mOnItemTouchListener.onItemTouch(getAdapterPosition(), event);
            // Returning true consumes every touch on the icon, even when no listener is set.
            return true;
        }

        @Override
        public void onClick(View v) {
            if(onClickListener != null){
                // onItemClick carries no position, so the listener cannot tell which row's add
                // control was tapped.
                onClickListener.onItemClick();
            }
        }
    }
}
