/*
 * Manages TopicType rows scoped by the dbId column matched against getDbId(). Lookups are keyed by
 * the integer type, and replacement is keyed by the topicId and type pair. Queries return null and
 * deletes return 0 when an SQLException is logged. saveOrUpdate replaces the row for a topicId and
 * type pair by deleting it and saving the new value within one transaction.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.TopicType;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicTypeDaoImpl extends DbBaseDaoImpl<TopicType, Long> {

    Logger logger = LoggerFactory.getLogger(TopicTypeDaoImpl.class);

    public TopicTypeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TopicType.class);
    }

    /**
     * Returns every row of the given type for the current dbId; an empty list means there are no
     * rows, while null means the query failed.
     */
    public List<TopicType> getByType(int type) {
        List<TopicType> list = null;
        try {
            QueryBuilder<TopicType, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("dbId", getDbId()).and().eq("type", type);
            list = queryBuilder.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return list;
    }

    /**
     * Deletes all topic types for the current dbId and returns the count, or 0 on failure.
     */
    public int deleteAll() {
        try {
            DeleteBuilder<TopicType, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("dbId", getDbId());
            return deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Removes only rows of the given type within the current dbId and leaves rows of other types
     * untouched.
     */
    public int deleteByType(int type) {
        try {
            DeleteBuilder<TopicType, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("dbId", getDbId()).and().eq("type", type);
            return deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return 0;
    }

    /**
     * A null argument or a missing topicId makes this a no-op, and errors are logged rather than
     * thrown.
     */
    public void saveOrUpdate(TopicType dynamicType) {
        try {
            if (dynamicType == null || dynamicType.getTopicId() == null) {
                return;
            }
            QueryBuilder<TopicType, Long> query = queryBuilder();
            // Matching on both topicId and type lets one topic hold one row per type. For example,
            // a topic with rows of types 1 and 2 keeps both, and saving a type 2 value replaces
            // only the type 2 row.
            query.where().eq("dbId", getDbId()).and().eq("topicId", dynamicType.getTopicId()).and()
                    .eq("type", dynamicType.getType());
            final TopicType data = query.queryForFirst();
            final TopicType item = dynamicType;
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (data != null) {
                        // The delete is built inline with the same topicId and type filter as the
                        // lookup, so the transaction removes exactly the rows the earlier query
                        // matched.
                        DeleteBuilder<TopicType, Long> deleteBuilder = deleteBuilder();
                        deleteBuilder.where().eq("dbId", getDbId()).and().eq("topicId", item.getTopicId())
                                .and().eq("type", item.getType());
                        deleteBuilder.delete();
                    }
                    // Runs even when the delete above removed nothing, so a first save inserts normally.
                    // saveData returns 0 rather than throwing; throwing here rolls the delete back.
                    if (saveData(item) == 0) {
                        throw new SQLException("TopicType not saved: " + item.getTopicId());
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

}
