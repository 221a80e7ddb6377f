/*
 * Implements those operations over ORMLite's BaseDaoImpl, turning each exception into a log entry
 * and a default result. Counts fall back to 0, a single lookup to null, and getAllData to whatever
 * rows it read before the error. saveData stamps DbEntity rows with the current dbId, which
 * subclasses also use to scope their queries.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基本数据接口实现
 */
public abstract class DbBaseDaoImpl<T, ID> extends BaseDaoImpl<T, ID> implements DbBaseDao<T, ID> {
    /**
     * Named after the runtime subclass, so subclasses that don't declare their own logger log
     * under their own class.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set once in the constructor from the table's id field, so deleteData works whatever the id
     * column is called.
     */
    private String idColumnName = null;

    public DbBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        idColumnName = getTableInfo().getIdField().getColumnName();
    }

    public int saveData(T data) {
        int count = 0;
        try {
            // Non-DbEntity data is inserted unchanged.
            if(data instanceof DbEntity) {
                ((DbEntity) data).setDbId(getDbId());
            }
            count = create(data);
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * Deletes every row whose id is in ids, using an IN clause. Returns the rows removed, or 0 on
     * error.
     */
    public int deleteData(ID[] ids) {
        DeleteBuilder<T, ID> builder = deleteBuilder();
        int count = 0;
        try {
            Where<T, ID> where = builder.where();
            where.in(idColumnName, (Object[]) ids);
            count = builder.delete();
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }

    public int updateData(T data) {
        try {
            return update(data);
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return 0;
    }

    public T getData(ID id) {
        T t = null;
        try {
            t = queryForId(id);
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return t;
    }

    /**
     * Walks the whole table with no dbId filter, so rows read before an error are kept. The
     * finally block closes the iterable so its database cursor is released.
     */
    public List<T> getAllData() {
        List<T> list = new ArrayList<T>();
        CloseableWrappedIterable<T> wrappedIterable = getWrappedIterable();
        try {
            if(wrappedIterable != null) {
                Iterator<T> iterator = wrappedIterable.iterator();
                while(iterator.hasNext()) {
                    T t = iterator.next();
                    list.add(t);
                }
            }
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        } finally {
            if(wrappedIterable != null) {
                try {
                    wrappedIterable.close();
                } catch(Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
            }
        }
        return list;
    }

    /**
     * Falls back to 0 when no dbId is available. Queries still run, but they match only rows
     * stored under 0.
     */
    public Long getDbId() {
        Long dbId = DataUtils.getDbId();
        if(dbId == null) {
            logger.error("'dbId' is null, so set it's value to 0.");
            dbId = 0l;
        }
        return dbId;
    }
}
