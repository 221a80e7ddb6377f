/*
 * Loads a module's data from a parameter map and delivers the results to an RxJava Subscriber.
 */
package com.elvania.crm.listener;

import com.elvania.crm.data.constant.Common;

import java.util.Map;

import rx.Subscriber;

/**
 * 销售易数据加载接口
 *
 */
public interface SalesDataLoadAccessible<T> {
    void loadData(Common.Module module, Map<String, Object> map,
                  Subscriber<T> subscriber);
}
