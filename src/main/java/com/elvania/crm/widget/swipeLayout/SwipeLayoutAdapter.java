/*
 * Builds every list row in code as a HorizontalScrollView around a horizontal LinearLayout of the
 * inflated content and action views, and reuses rows through a RowHolder tag. getViewImpl resets a
 * row to closed, then calls setContentView and setActionView in that order. One field,
 * currentActiveHSV, records the single open row; the touch listener sets it when a release opens a
 * row, and closeActiveRow clears it. A content tap goes through a fixed chain: close an open row,
 * then the inherited onItemClick(position), then the ItemClickListener, and otherwise
 * forwardToAdapterView, which SweepeViewAdapter also uses.
 */
package com.elvania.crm.widget.swipeLayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elvania.crm.widget.multichoice.MultiChoiceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows slide sideways: each row is a HorizontalScrollView holding the content
 * view (as wide as the list) and, to its right, the action view. Swiping left past half of the
 * actions opens them, a tap on the content closes an open row or reports the click. Rows can be
 * checked as in MultiChoiceAdapter (a long press starts the multi-choice mode).
 */
public abstract class SwipeLayoutAdapter<T> extends MultiChoiceAdapter {

    /** Told about taps and long presses on a row's content. */
    public interface ItemClickListener<T> {
        void onItemClick(View contentView, T data, int position);

        void onItemLongClick(View contentView, T data, int position);
    }

    /**
     * Used to inflate the row layouts and to create the scroll and container views.
     */
    protected Context context;
    /** The same context under the name the row adapters use. */
    protected Context mContext;
    /**
     * Backing data; getCount, itemAt and removeItem all work on this list, and a null list counts
     * as empty.
     */
    protected List<T> items = new ArrayList<T>();
    /**
     * When null, taps and long presses are forwarded to the enclosing AdapterView.
     */
    protected ItemClickListener<T> itemCliclListener;
    private final int contentLayoutId;
    private final int actionLayoutId;
    /**
     * Content width in pixels; zero or less makes the content MATCH_PARENT.
     */
    private final int contentWidth;
    /**
     * The row a release last opened, or null; only one row is tracked at a time.
     */
    private HorizontalScrollView currentActiveHSV;

    public SwipeLayoutAdapter(Context context, int contentLayoutId, int actionLayoutId, int contentWidth) {
        this.context = context;
        this.mContext = context;
        this.contentLayoutId = contentLayoutId;
        this.actionLayoutId = actionLayoutId;
        this.contentWidth = contentWidth;
    }

    /** Fills the action view of the row at position. */
    public abstract void setActionView(View actionView, int position, HorizontalScrollView parent);

    /** Fills the content of the row at position; this base wires the taps to the listener. */
    public void setContentView(final View contentView, final int position, final HorizontalScrollView parent) {
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while some row is open only closes it and is consumed.
                if (closeActiveRow()) {
                    return;
                }
                // When the inherited onItemClick returns true, the tap is taken there and neither
                // the listener nor the list sees it.
                if (SwipeLayoutAdapter.this.onItemClick(position)) {
                    return;
                }
                // position was captured at bind time; if the list has since become shorter and a
                // listener is set, the tap does nothing.
                if (itemCliclListener != null && position < getCount()) {
                    itemCliclListener.onItemClick(contentView, itemAt(position), position);
                } else if (itemCliclListener == null) {
                    forwardToAdapterView(contentView, false);
                }
            }
        });
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                closeActiveRow();
                if (itemCliclListener != null && position < getCount()) {
                    itemCliclListener.onItemLongClick(contentView, itemAt(position), position);
                    return true;
                }
                // True only without a listener and when the list's long-click listener consumed
                // the press.
                return itemCliclListener == null && forwardToAdapterView(contentView, true);
            }
        });
    }

    /**
     * With no ItemClickListener, a tap or long press on a row goes to the list's own
     * OnItemClickListener / OnItemLongClickListener, as on a plain list row.
     */
    static boolean forwardToAdapterView(View contentView, boolean longClick) {
        // Walks up until the parent is the AdapterView, leaving row as its direct child, which
        // getPositionForView expects; for content inside a LinearLayout inside a
        // HorizontalScrollView inside a ListView, row ends as the HorizontalScrollView.
        View row = contentView;
        ViewParent parent = contentView.getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        // With no AdapterView among the ancestors, nothing is called and the event is not handled.
        if (!(parent instanceof AdapterView)) {
            return false;
        }
        AdapterView<?> adapterView = (AdapterView<?>) parent;
        int pos = adapterView.getPositionForView(row);
        // INVALID_POSITION comes back when the row is not one of the list's current children.
        if (pos == AdapterView.INVALID_POSITION) {
            return false;
        }
        long id = adapterView.getItemIdAtPosition(pos);
        if (longClick) {
            AdapterView.OnItemLongClickListener l = adapterView.getOnItemLongClickListener();
            // Handled only when the list has a long-click listener and that listener returned
            // true.
            return l != null && l.onItemLongClick(adapterView, row, pos, id);
        }
        // performItemClick runs the list's OnItemClickListener as a normal row tap would, and its
        // result is returned.
        return adapterView.performItemClick(row, pos, id);
    }

    public void setItemCliclListener(ItemClickListener<T> listener) {
        this.itemCliclListener = listener;
    }

    public ItemClickListener<T> getItemCliclListener() {
        return itemCliclListener;
    }

    /**
     * Gives null for a null list or an index out of range instead of throwing; getItem and both
     * click paths use it.
     */
    private T itemAt(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Slides the open row, if any, back; true when one was open. */
    public boolean closeActiveRow() {
        // Same result as in SweepeViewAdapter: a tracked row already back at scroll 0 counts as
        // closed, and the reference is cleared either way.
        if (currentActiveHSV != null && currentActiveHSV.getScrollX() != 0) {
            currentActiveHSV.smoothScrollTo(0, 0);
            currentActiveHSV = null;
            return true;
        }
        currentActiveHSV = null;
        return false;
    }

    @Override
    protected View getViewImpl(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // A convertView without a RowHolder tag is rebuilt instead of being cast.
        if (convertView == null || !(convertView.getTag() instanceof RowHolder)) {
            holder = new RowHolder();
            convertView = createRow(parent, holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        // Resets a recycled row that was left open at another position, so it binds closed.
        holder.hsv.scrollTo(0, 0);
        setContentView(holder.content, position, holder.hsv);
        setActionView(holder.action, position, holder.hsv);
        return convertView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private View createRow(ViewGroup parent, final RowHolder holder) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final HorizontalScrollView hsv = new HorizontalScrollView(context);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        View content = inflater.inflate(contentLayoutId, row, false);
        ViewGroup.LayoutParams clp = content.getLayoutParams();
        row.addView(content, new LinearLayout.LayoutParams(contentWidth > 0 ? contentWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                clp != null ? clp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        // An action layout id of -1 means rows without actions: an empty view of no width.
        final View action = actionLayoutId != -1 ? inflater.inflate(actionLayoutId, row, false) : new View(context);
        // A plain View has no LayoutParams, so for rows without actions the width falls back to
        // WRAP_CONTENT below.
        ViewGroup.LayoutParams alp = action.getLayoutParams();
        row.addView(action, new LinearLayout.LayoutParams(alp != null ? alp.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // WRAP_CONTENT in both directions lets the row grow wider than the scroll view, and that
        // extra width is what slides.
        hsv.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hsv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing another row closes the open one; pressing the open row keeps it
                        // open.
                        if (currentActiveHSV != null && currentActiveHSV != hsv) {
                            closeActiveRow();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // For example, with actions 160 px wide, a release at scrollX 90, past 80,
                        // opens the row to 160 and records it; at 70 it slides back. Rows whose
                        // action view has zero width never open.
                        int actionWidth = action.getWidth();
                        if (hsv.getScrollX() > actionWidth / 2 && actionWidth > 0) {
                            hsv.smoothScrollTo(actionWidth, 0);
                            currentActiveHSV = hsv;
                        } else {
                            hsv.smoothScrollTo(0, 0);
                        }
                        // Consuming the release keeps the scroll view's own handling from moving
                        // the row after the snap.
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        holder.hsv = hsv;
        holder.content = content;
        holder.action = action;
        // The scroll view is itself the row view returned, so the holder is tagged on it.
        hsv.setTag(holder);
        return hsv;
    }

    private static class RowHolder {
        HorizontalScrollView hsv;
        View content;
        View action;
    }

    /** Removes the item from the rows and refreshes the list. */
    public void removeItem(T item) {
        // List.remove(Object) drops the first element equal to item; a null item or a null list is
        // ignored, and the list is only refreshed when removal was attempted.
        if (item != null && items != null) {
            items.remove(item);
            notifyDataSetChanged();
        }
    }
}
