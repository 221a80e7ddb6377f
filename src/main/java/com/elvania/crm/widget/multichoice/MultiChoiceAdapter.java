/*
 * Base list adapter for multi-choice lists: subclasses build the rows, while selection state and
 * click toggling are delegated to a MultiChoiceHelper created for this adapter. The helper reads
 * the adapter's count and isItemCheckable and calls notifyDataSetChanged on it whenever the
 * selection changes.
 */
package com.elvania.crm.widget.multichoice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.Set;

/**
 * 将实现逻辑和ui进行分离，此抽象类实现基本的逻辑部分，将子类需要实现的界面部分留给子类来实现
 */
public abstract class MultiChoiceAdapter extends BaseAdapter implements IMultiChoice {

    private MultiChoiceHelper mHelper;

    public MultiChoiceAdapter() {
        super();
        // The helper casts its adapter back to MultiChoiceAdapter when handling long clicks, so it
        // must be given this subclass.
        mHelper = new MultiChoiceHelper(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getViewImpl(position, convertView, parent);
        // The subclass builds the row first, and the helper may then adjust it; currently the
        // helper returns it unchanged.
        return mHelper.getView(position, view);
    }

    protected abstract View getViewImpl(int position, View convertView, ViewGroup parent);

    @Override
    public void setAdapterView(AdapterView<? super BaseAdapter> adapterView) {

    }

    @Override
    public boolean onItemClick(int position) {
        return mHelper.onItemClick(position);
    }

    @Override
    public boolean onItemLongClick(int position) {
        return mHelper.onItemLongClick(position);
    }

    @Override
    public void setUIListener(MultiChoiceUIListener listener) {
        mHelper.setUIListener(listener);
    }

    @Override
    public void setItemChecked(long id, boolean isChecked) {
        mHelper.setItemChecked(id, isChecked);
    }

    @Override
    public void checkAllItems() {
        mHelper.checkAllItems();
    }
    
    @Override
    public void unCheckAllItems() {
        mHelper.unCheckAllItems();
    }

    @Override
    public Set<Long> getCheckedItems() {
        return mHelper.getCheckedItems();
    }

    @Override
    public int getCheckedItemCount() {
        return mHelper.getCheckedItemCount();
    }

    @Override
    public boolean isChecked(long id) {
        return mHelper.isChecked(id);
    }

    @Override
    public boolean isItemCheckable(int position) {
        // By default every row can be toggled; override this to exclude rows, and the helper will
        // ignore long clicks on them.
        return true;
    }

}
