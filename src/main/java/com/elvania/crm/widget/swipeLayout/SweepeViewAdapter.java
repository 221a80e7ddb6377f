/*
 * Builds every list row in code: a vertical LinearLayout holding a time TextView, hidden by
 * default, above a HorizontalScrollView whose horizontal LinearLayout places the inflated content
 * view and the inflated action view side by side. getView reuses a row through its RowHolder tag
 * and resets it to closed. It then calls setTime, setContentView and setActionView in that order,
 * so subclasses fill each part. One field, currentActiveHSV, holds the single row left open; the
 * row touch listener sets it when a release opens a row, and closeActiveRow clears it. A tap on
 * any content view first closes that open row. Without an ItemClickListener, taps go to the
 * enclosing list through SwipeLayoutAdapter.forwardToAdapterView.
 */
package com.elvania.crm.widget.swipeLayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sliding-row adapter like SwipeLayoutAdapter, for lists grouped by time: above each row sits a
 * time label that setTime shows or hides. Swiping a row left opens its action view.
 */
public abstract class SweepeViewAdapter<T> extends BaseAdapter {

    /** Told about taps and long presses on a row's content. */
    public interface ItemClickListener<T> {
        void onItemClick(View contentView, T data, int position);

        void onItemLongClick(View contentView, T data, int position);
    }

    /**
     * Used to inflate the layouts and to build the views of every row, and to turn dp into pixels.
     */
    protected Context context;
    /** The same context as context, under the name some subclasses read. */
    protected Context mContext;
    /**
     * Backing data that subclasses fill; getCount reports its size, and the click handlers read it
     * by position.
     */
    protected List<T> items = new ArrayList<T>();
    /**
     * When null, taps and long presses go to the enclosing AdapterView's own listeners instead.
     */
    protected ItemClickListener<T> itemCliclListener;
    private final int contentLayoutId;
    private final int actionLayoutId;
    /**
     * Content width in pixels; zero or less makes the content MATCH_PARENT.
     */
    private final int contentWidth;
    /**
     * The row whose actions the last release opened; only one row is tracked at a time.
     */
    private HorizontalScrollView currentActiveHSV;

    public SweepeViewAdapter(Context context, int contentLayoutId, int actionLayoutId, int contentWidth) {
        this.context = context;
        this.mContext = context;
        this.contentLayoutId = contentLayoutId;
        this.actionLayoutId = actionLayoutId;
        this.contentWidth = contentWidth;
    }

    /** Fills the action view of the row at position. */
    protected abstract void setActionView(View actionView, int position, HorizontalScrollView hsv);

    /** Shows or hides the time label above the row; hidden unless a subclass shows it. */
    protected void setTime(TextView mtime, int position, View convertView) {
        mtime.setVisibility(View.GONE);
    }

    /** Fills the content of the row; this base wires the taps to the listener. */
    public void setContentView(final View contentView, final int position, HorizontalScrollView hsv) {
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while some row is open only closes that row and is consumed, so the click
                // is not reported.
                if (closeActiveRow()) {
                    return;
                }
                // position was captured when the row was bound; if items has since become shorter,
                // the callback is skipped and, with a listener set, nothing else happens.
                if (itemCliclListener != null && position < items.size()) {
                    itemCliclListener.onItemClick(contentView, items.get(position), position);
                } else if (itemCliclListener == null) {
                    SwipeLayoutAdapter.forwardToAdapterView(contentView, false);
                }
            }
        });
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press always closes any open row first, whatever happens next.
                closeActiveRow();
                if (itemCliclListener != null && position < items.size()) {
                    itemCliclListener.onItemLongClick(contentView, items.get(position), position);
                    return true;
                }
                // True only when there is no listener and the list's own long-click listener took
                // the press; false leaves it unhandled.
                return itemCliclListener == null && SwipeLayoutAdapter.forwardToAdapterView(contentView, true);
            }
        });
    }

    public void setItemCliclListener(ItemClickListener<T> listener) {
        this.itemCliclListener = listener;
    }

    /** Slides the open row, if any, back; true when one was open. */
    public boolean closeActiveRow() {
        // A tracked row whose scroll is already back at 0 counts as closed, and the reference is
        // cleared in both cases.
        boolean wasOpen = currentActiveHSV != null && currentActiveHSV.getScrollX() != 0;
        if (wasOpen) {
            currentActiveHSV.smoothScrollTo(0, 0);
        }
        currentActiveHSV = null;
        return wasOpen;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // A recycled view that lacks a RowHolder tag is rebuilt rather than cast, which would
        // otherwise fail.
        if (convertView == null || !(convertView.getTag() instanceof RowHolder)) {
            holder = new RowHolder();
            convertView = createRow(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        // A recycled row may have been left open at another position, so it is shown closed before
        // it is bound again.
        holder.hsv.scrollTo(0, 0);
        // The hooks run in this fixed order on every bind, so each subclass call sees the row
        // already reset.
        setTime(holder.time, position, holder.content);
        setContentView(holder.content, position, holder.hsv);
        setActionView(holder.action, position, holder.hsv);
        return convertView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private View createRow(RowHolder holder) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        TextView time = new TextView(context);
        time.setGravity(Gravity.CENTER);
        time.setTextColor(0xff999999);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // 8 dp in pixels, rounded: at a display density of 2.0 this gives 16 px of padding above
        // and below the label.
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
        time.setPadding(0, pad, 0, pad);
        time.setVisibility(View.GONE);
        wrapper.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final HorizontalScrollView hsv = new HorizontalScrollView(context);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        View content = inflater.inflate(contentLayoutId, row, false);
        ViewGroup.LayoutParams clp = content.getLayoutParams();
        // Width is contentWidth when positive, else MATCH_PARENT; height keeps the layout's own
        // height from its inflated params, or WRAP_CONTENT when there are none.
        row.addView(content, new LinearLayout.LayoutParams(contentWidth > 0 ? contentWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                clp != null ? clp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflating against row without attaching gives the view the LayoutParams from its XML,
        // which the next line reads.
        final View action = inflater.inflate(actionLayoutId, row, false);
        ViewGroup.LayoutParams alp = action.getLayoutParams();
        // The action view keeps its XML width and fills the row's height.
        row.addView(action, new LinearLayout.LayoutParams(alp != null ? alp.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        hsv.addView(row);
        hsv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing a different row closes the open one; pressing the open row
                        // itself leaves it open.
                        if (currentActiveHSV != null && currentActiveHSV != hsv) {
                            closeActiveRow();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Snap rule, for example with an action view 200 px wide: released at
                        // scrollX 120, past 100, the row slides to 200 and becomes the active row;
                        // at 80 it slides back to 0. An action view of zero width never opens.
                        int actionWidth = action.getWidth();
                        if (actionWidth > 0 && hsv.getScrollX() > actionWidth / 2) {
                            hsv.smoothScrollTo(actionWidth, 0);
                            currentActiveHSV = hsv;
                        } else {
                            hsv.smoothScrollTo(0, 0);
                        }
                        // Returning true stops the scroll view's own touch handling from seeing
                        // the release, so it cannot fling away from the snap target.
                        return true;
                    default:
                        break;
                }
                // Down and move events are not consumed, so the scroll view still follows the
                // finger.
                return false;
            }
        });
        wrapper.addView(hsv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.time = time;
        holder.hsv = hsv;
        holder.content = content;
        holder.action = action;
        // The wrapper is the view getView returns, so its tag is where a recycled row's holder is
        // found.
        wrapper.setTag(holder);
        return wrapper;
    }

    /**
     * Caches the four views of a row so rebinding does no view lookups.
     */
    private static class RowHolder {
        TextView time;
        HorizontalScrollView hsv;
        View content;
        View action;
    }
}
