/*
 * Adds simple save, delete, update and lookup operations to ORMLite's Dao interface.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.dao.Dao;

import java.util.List;

/**
 * 本地数据操作接口
 */
public interface DbBaseDao<T, ID> extends Dao<T, ID> {
    int saveData(T data);

    int deleteData(ID[] ids);

    int updateData(T data);

    T getData(ID id);

    List<T> getAllData();
}
