/*
 * Holds selected and filtered lists of one element type, with getters, setters and clear.
 */
package com.elvania.crm.listener;

import java.util.List;

/**
 * 查询对象
 *
 */
public interface SearchDataSetAccessible<V> {
    void clear();

    List<V> getSelectedDataSet();

    void setSelectedDataSet(List<V> dataSet);

    List<V> getFilterDataSet();

    void setFilterDataSet(List<V> dataSet);
}
