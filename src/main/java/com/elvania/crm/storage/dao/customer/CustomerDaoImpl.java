/*
 * Reads, replaces and deletes locally stored Customer rows through the ORMLite query and delete
 * builders inherited from DbBaseDaoImpl. getCustomerByTag and deleteByTag build the same WHERE
 * clause: user id and getDbId(), then an owner condition chosen by type, then one IN condition per
 * checked filter item. Both saveOrUpdateCustomer overloads replace a row by calling deleteById and
 * then saveData inside callBatchTasks. SQL failures are logged and become a null list or a 0 row
 * count; they are never rethrown.
 */
package com.elvania.crm.storage.dao.customer;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: CustomerDaoImpl
 * @Description: 本地客户操作类
 */
public class CustomerDaoImpl extends DbBaseDaoImpl<Customer, Long> {

    /**
     * Receives the stack trace of each caught SQLException; no method in this class passes the
     * exception on to its caller.
     */
    Logger logger = LoggerFactory.getLogger(CustomerDaoImpl.class);

    public CustomerDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Customer.class);
    }

    /**
     * 
     * 获取所用客户
     * 
     */
    public List<Customer> getAllData(long userId, boolean isHighSea) {
        // Filters only on userId and isHighSea, with no getDbId() condition, and sorts by
        // updatedDate descending because the ascending flag is false, so the most recently updated
        // customer comes first.
        QueryBuilder<Customer, Long> qb = queryBuilder();
        // Stays null if the query throws, so callers must handle null as well as an empty list.
        List<Customer> customers = null;
        try {
            qb.where().eq("userId", userId).and().eq("isHighSea", isHighSea);
            qb.orderBy("updatedDate", false);
            customers = qb.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return customers;
    }

    /**
     * 
     * Description: 更新客户信息
     */
    public void saveOrUpdateCustomer(final List<Customer> items, final Long userId) {
        try {
            // A null list or a null userId makes the whole call do nothing.
            if (items != null && userId != null) {
                // The whole loop runs inside one callBatchTasks call, so ORMLite receives every
                // delete-then-insert pair as a single batch.
                callBatchTasks(new Callable<Customer>() {
                    @Override
                    public Customer call() throws Exception {
                        for (int i = 0; i < items.size(); i++) {
                            Customer customer = items.get(i);
                            // Null entries and customers without an id are skipped silently,
                            // because the row to replace is found only by id.
                            if (customer != null && customer.getId() != null) {

                                // Deleting first and then saving acts as an upsert: an existing
                                // row with this id is replaced by the passed object, and if no row
                                // exists it is simply inserted. Each saved customer is stamped
                                // with userId before the insert.
                                deleteById(customer.getId());
                                customer.setUserId(userId);
                                saveData(customer);
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }

    }

    /**
     * 
     * Description: 更新单个客户数据
     */
    public void saveOrUpdateCustomer(final Customer customer, final Long userId) {
        try {
            if (customer != null) {
                callBatchTasks(new Callable<Customer>() {
                    @Override
                    public Customer call() throws Exception {
                        // The id check sits inside the callable, so a customer without an id
                        // leaves the table unchanged.
                        if (customer != null && customer.getId() != null) {
                            deleteById(customer.getId());
                            // Unlike the list overload, a null userId is accepted here, and the
                            // customer then keeps the userId it already carries.
                            if (userId != null) {
                                customer.setUserId(userId);
                            }
                            saveData(customer);
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    /**
     * 
     * 删除或全部或标签
     * 
     */
    public int deleteByTag(Long userId, int type, List<FilterItem> items) {
        int row = 0;
        // A type of 2 returns 0 at once without touching the table; every other value goes on to
        // build and run the delete.
        if (type == 2) {
            return 0;
        }
        try {
            DeleteBuilder<Customer, Long> qb = deleteBuilder();
            Where<Customer, Long> where = qb.where();
            where.eq("userId", userId).and().eq("dbId", getDbId());

            // type picks the owner condition: -1 matches rows with no ownerId, 0 rows with any
            // ownerId, and 1 rows owned by userId itself. Values not listed add nothing, so every
            // customer of the user in the current database matches.
            switch (type) {
                case -1:
                    where.and().isNull("ownerId");
                    break;
                case 0:
                    where.and().isNotNull("ownerId");
                    break;
                case 1:// 我的客户
                    where.and().eq("ownerId", userId);
                    break;
                case 2:// 同事客户
                    where.and().isNotNull("ownerId").and().ne("ownerId", userId);
                    break;
                default:
                    break;
            }
            // Every checked item adds one AND condition on that item's column, matching any of its
            // checked values. For example, two checked values 3 and 5 on one column require
            // column IN (3, 5).
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    FilterItem item = items.get(i);
                    // Unchecked items are ignored even when some of their values are checked.
                    if (item.isItemChecked()) {
                        List<FilterItemValue> values = item.getItems();
                        if (values != null) {
                            List<Object> ids = new ArrayList<Object>();
                            for (int j = 0; j < values.size(); j++) {
                                if (values.get(j).isChecked()) {
                                    ids.add(values.get(j).getId());
                                }
                            }
                            // An item with no checked values adds no condition at all, rather than
                            // an empty IN list, so it does not narrow the delete.
                            if (!ids.isEmpty()) {
                                where.and().in(item.getMappingName(), ids);
                            }
                        }
                    }
                }
            }
            // Returns the number of rows removed; a failed delete is logged and also yields 0.
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    /**
     * 
     * 获取所用客户
     * 
     */
    public List<Customer> getCustomerByTag(Long userId, int type, List<FilterItem> items, String orderBy) {
        // A null userId returns null before any query is built.
        if (userId == null) {
            return null;
        }
        QueryBuilder<Customer, Long> qb = queryBuilder();
        List<Customer> customers = null;
        try {
            Where<Customer, Long> where = qb.where();
            where.eq("userId", userId).and().eq("dbId", getDbId());

            // The owner conditions match those in deleteByTag; type 2 selects rows whose ownerId
            // is set and differs from userId.
            switch (type) {
                case -1:
                    where.and().isNull("ownerId");
                    break;
                case 0:
                    where.and().isNotNull("ownerId");
                    break;
                case 1:// 我的客户
                    where.and().eq("ownerId", userId);
                    break;
                case 2:// 同事客户
                    where.and().isNotNull("ownerId").and().ne("ownerId", userId);
                    break;
                default:
                    break;
            }
            // Checked filter values are combined exactly as in deleteByTag: any checked value on
            // one column matches, and separate items are ANDed.
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    FilterItem item = items.get(i);
                    if (item.isItemChecked()) {
                        List<FilterItemValue> values = item.getItems();
                        if (values != null) {
                            List<Object> ids = new ArrayList<Object>();
                            for (int j = 0; j < values.size(); j++) {
                                if (values.get(j).isChecked()) {
                                    ids.add(values.get(j).getId());
                                }
                            }
                            if (!ids.isEmpty()) {
                                where.and().in(item.getMappingName(), ids);
                            }
                        }
                    }
                }
            }
            // Sorts descending on the column named by orderBy, so the caller decides the sort key.
            qb.orderBy(orderBy, false);
            // customers stays null when the query fails.
            customers = qb.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return customers;
    }

    /**
     * Replaces the inherited deleteById with a DeleteBuilder filtered only on id, without the dbId
     * condition used by the tag methods. It returns the deleted row count, or 0 when a
     * SQLException is logged. Both saveOrUpdateCustomer overloads call it to clear the old row
     * before saving.
     */
    @Override
    public int deleteById(Long id) {
        int row = 0;
        try {
            DeleteBuilder<Customer, Long> qb = deleteBuilder();
            qb.where().eq("id", id);
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

}
