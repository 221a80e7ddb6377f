/*
 * Reads, replaces and deletes TrailInfo rows through ORMLite query and delete builders on the
 * inherited DAO. Every read and delete is scoped by userId, and the tag methods also add the
 * current dbId from the base class, then narrow by owner and by checked filter values. Saves work
 * as delete-then-insert: each record's old row is removed by id through the overridden deleteById,
 * and the object is then written again with saveData. SQLException is logged rather than thrown,
 * so callers see null lists or a count of 0 on failure.
 */
package com.elvania.crm.storage.dao.Trail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrailDaoImpl extends DbBaseDaoImpl<TrailInfo, Long> {
    Logger logger = LoggerFactory.getLogger(TrailDaoImpl.class);

    public TrailDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TrailInfo.class);
    }

    /**
     * Returns this user's rows with the given isHighSea flag, newest updatedDate first (false
     * means descending), or null when the query fails.
     */
    public List<TrailInfo> getAllData(long userId, boolean isHighSea) {
        List<TrailInfo> datas = null;
        QueryBuilder<TrailInfo, Long> builder = queryBuilder();
        try {
            builder.where().eq("userId", userId).and().eq("isHighSea", isHighSea);
            builder.orderBy("updatedDate", false);
            datas = builder.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return datas;
    }

    /**
     * 保存或更新
     */
    public void saveOrUpdateCustomer(final List<TrailInfo> trails, final Long userId) {
        // Nothing happens when either argument is null. Each other entry with a non-null id
        // replaces its stored row: the old row is deleted by id, the entry is stamped with userId,
        // then it is saved again. Entries that are null or have no id are skipped. The whole loop
        // runs inside one callBatchTasks call.
        if (null != trails && null != userId) {
            try {
                callBatchTasks(new Callable<TrailInfo>() {

                    @Override
                    public TrailInfo call() {
                        for (int i = 0; i < trails.size(); i++) {
                            TrailInfo customer = trails.get(i);
                            if (null != customer && null != customer.getId()) {
                                deleteById(customer.getId());
                                customer.setUserId(userId);
                                saveData(customer);
                            }
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
    }

    /**
     * Single-record form of the list method above, with one difference: here a null userId still
     * saves the record, which keeps whatever userId it already carries.
     */
    public void saveOrUpdateCustomer(TrailInfo customer, final Long userId) {
        if (null != customer) {
            try {
                final TrailInfo trailInfo = customer;
                callBatchTasks(new Callable<TrailInfo>() {

                    @Override
                    public TrailInfo call() {
                        if (null != trailInfo && null != trailInfo.getId()) {
                            deleteById(trailInfo.getId());
                            if (null != userId) {
                                trailInfo.setUserId(userId);
                            }
                            saveData(trailInfo);
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
    }

    /**
     * 根据标签类型删除
     */
    public int deleteByTag(Long userId, int tagType, List<FilterItem> items) {
        // For tagType 2 this returns 0 without touching the table.
        if (tagType == 2) {
            return 0;
        }
        int count = 0;
        try {
            DeleteBuilder<TrailInfo, Long> deleteBuilder = deleteBuilder();
            // Base scope is this user's rows in the current dbId. The switch then narrows by
            // owner: -1 keeps ownerless rows, 0 keeps rows with any owner, 1 keeps rows owned by
            // this user, and any other value adds no owner condition.
            Where<TrailInfo, Long> where = deleteBuilder.where().eq("userId", userId).and().eq("dbId", getDbId());
            switch (tagType) {
                case -1:
                    where.and().isNull("ownerId");
                    break;
                case 0:
                    where.and().isNotNull("ownerId");
                    break;
                case 1:
                    where.and().eq("ownerId", userId);
                    break;
                case 2:
                    where.and().isNotNull("ownerId").and().ne("ownerId", userId);
                    break;
                default:
                    break;
            }

            // Each checked item adds one AND condition matching any of its checked values, so two
            // checked values on one item match either.
            if (null != items) {
                for (int i = 0; i < items.size(); i++) {
                    FilterItem item = items.get(i);
                    if (item.isItemChecked()) {
                        List<FilterItemValue> valueList = item.getItems();
                        if (null != valueList) {
                            List<Object> ids = new ArrayList<Object>();
                            for (int j = 0; j < valueList.size(); j++) {
                                FilterItemValue value = valueList.get(j);
                                if (value.isChecked()) {
                                    ids.add(value.getId());
                                }
                            }
                            // An item whose values are all unchecked adds no condition, so it does
                            // not empty the result. For example, item A with checked ids 3 and 5
                            // plus checked item B with no checked values gives only A IN (3, 5).
                            if (!ids.isEmpty()) {
                                where.and().in(item.getMappingName(), ids);
                            }
                        }
                    }
                }
            }
            // Returns the number of rows removed, or 0 if building or running the delete fails.
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * 根据标签类型获取所有的线索
     */
    public List<TrailInfo> getCustomerByTag(Long userId, int tagType, List<FilterItem> items, String orderBy) {
        // A null userId returns null before any query is built.
        if (null == userId) {
            return null;
        }
        List<TrailInfo> trailList = null;
        QueryBuilder<TrailInfo, Long> builder = queryBuilder();
        try {
            // Same scoping as deleteByTag: this user's rows in the current dbId, then -1
            // ownerless, 0 any owner, 1 owned by this user, 2 owned by someone other than this
            // user, and any other value no owner filter.
            Where<TrailInfo, Long> where = builder.where().eq("userId", userId).and().eq("dbId", getDbId());
            switch (tagType) {
                case -1:
                    where.and().isNull("ownerId");
                    break;
                case 0:
                    where.and().isNotNull("ownerId");
                    break;
                case 1:
                    where.and().eq("ownerId", userId);
                    break;
                case 2:
                    where.and().isNotNull("ownerId").and().ne("ownerId", userId);
                    break;
                default:
                    break;
            }

            // Filter items combine exactly as in deleteByTag: one AND ... IN condition for each
            // checked item that has at least one checked value.
            if (null != items) {
                for (int i = 0; i < items.size(); i++) {
                    FilterItem item = items.get(i);
                    if (item.isItemChecked()) {
                        List<FilterItemValue> valueList = item.getItems();
                        if (null != valueList) {
                            List<Object> ids = new ArrayList<Object>();
                            for (int j = 0; j < valueList.size(); j++) {
                                FilterItemValue value = valueList.get(j);
                                if (value.isChecked()) {
                                    ids.add(value.getId());
                                }
                            }
                            if (!ids.isEmpty()) {
                                where.and().in(item.getMappingName(), ids);
                            }
                        }
                    }
                }
            }
            // orderBy names a column and the rows are sorted on it descending. The result is null
            // when the query fails.
            builder.orderBy(orderBy, false);
            trailList = builder.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return trailList;
    }

    /**
     * Replaces the inherited delete by id with a delete builder on the id column. Returns the
     * number of rows removed, or 0 on SQLException. Both save methods above rely on it to clear
     * the old row before re-inserting.
     */
    @Override
    public int deleteById(Long id) {
        int count = 0;
        try {
            DeleteBuilder<TrailInfo, Long> deleteBuilder = deleteBuilder();
            Where<TrailInfo, Long> where = deleteBuilder.where();
            where.eq("id", id);
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return count;
    }
}
