/*
 * Gives subclasses a ready getView that uses the holder pattern, so a subclass only supplies the
 * layout id, builds a holder and binds data. A row is inflated and its holder built only when no
 * recycled view is offered; the holder is then stored as the view's tag and read back on reuse.
 * The rows come from the inherited items list and mInflater.
 */
package com.elvania.crm.adapter.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 封装基本ADAPTER的getView方法，子类可以少写一些代码
 */
public abstract class AbstractHolderAdapter<T> extends AbstractAdapter<T> {


    /**
     * 构造方法
     */
    public AbstractHolderAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        Object holder = null;
        if (convertView == null) {
            
            convertView = mInflater.inflate(getLayoutResId(), null);
            holder = buildHolder(convertView);
            convertView.setTag(holder);
            
        } else {
            
            holder = convertView.getTag();
            
        }
 
        // The holder passed here is whatever buildHolder returned, so bindViewDatas must cast it
        // back to that same type.
        bindViewDatas(holder, items.get(position), position);

        return convertView;
    }

    /**
     * 获得当前Item的布局文件ID
     */
    public abstract int getLayoutResId();

    /**
     * 构造一个当前布局的Holder
     */
    public abstract Object buildHolder(View convertView);

    /**
     * 绑定数据集
     */
    public abstract void bindViewDatas(Object holder, T data, int position);

}
