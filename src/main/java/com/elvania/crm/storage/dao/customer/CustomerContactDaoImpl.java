/*
 * Stores customer contacts (CustomerContact) and reads or deletes them either by ownerId or by
 * customerId. saveOrUpdate inserts or updates depending on whether a row with the same id exists,
 * while updateIfExit only ever calls update. getCustomerContactById fetches one row by id. Every
 * method logs its exception and returns null, false or nothing instead of propagating it.
 */
package com.elvania.crm.storage.dao.customer;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户联系人的数据存储用的DAO类
 */
public class CustomerContactDaoImpl extends DbBaseDaoImpl<CustomerContact, Long> {
    
    private final Logger logger = LoggerFactory.getLogger(CustomerContactDaoImpl.class);
    
    public CustomerContactDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CustomerContact.class);
        
    }
    
    /**
     * Filters on the ownerId column and sorts by id descending, because orderBy with false is
     * descending. Returns null if the query fails.
     */
    public List<CustomerContact> getDataByUserId(Long ownerId) {
        List<CustomerContact> dataList = null;
        try {
            QueryBuilder<CustomerContact, Long> query = queryBuilder();
            query.orderBy("id", false);
            query.where().eq("ownerId", ownerId);
            dataList = query.query();
        }
        catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return dataList;
    }
    
    /**
     * Matches the customerId column with no orderBy set, so this code does not fix the order of
     * the list. Returns null on failure.
     */
    public List<CustomerContact> getDataByCustId(String customerId) {
        List<CustomerContact> dataList = null;
        try {
            QueryBuilder<CustomerContact, Long> query = queryBuilder();
            query.where().eq("customerId", customerId);
            dataList = query.query();
        }
        catch (SQLException e) {
            
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return dataList;
    }
    
    /**
     * Removes all contacts of one owner. true means the delete did not throw, whatever the row
     * count.
     */
    public boolean deleteDataByUserId(Long ownerId) {
        boolean flag = true;
        try {
            DeleteBuilder<CustomerContact, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("ownerId", ownerId);
            deleteBuilder.delete();
        }
        catch (SQLException e) {
            flag = false;
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return flag;
    }
    
    /**
     * Removes all contacts of one customer, with the same success rule as deleteDataByUserId.
     */
    public boolean deleteDataByCustId(String customerId) {
        boolean flag = true;
        try {
            DeleteBuilder<CustomerContact, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("customerId", customerId);
            deleteBuilder.delete();
        }
        catch (SQLException e) {
            flag = false;
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return flag;
    }
    
    /**
     * This overload deletes the single given object through ORMLite's delete, which matches on the
     * object's id. Errors are only logged.
     */
    public void deleteDataByCustId(CustomerContact data) {
        try {
            delete(data);
        }
        catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }
    
    public void saveOrUpdate(CustomerContact custContacts) {
        try {
            // The id is required because it is the lookup key. A null contact or a null id is
            // logged and nothing is written.
            if (custContacts != null && custContacts.getId() != null) {
                QueryBuilder<CustomerContact, Long> query = queryBuilder();
                query.where().eq("id", custContacts.getId());
                CustomerContact data = query.queryForFirst();
                
                // If no row with this id exists yet, saveData is called; otherwise update runs.
                // For example, if a row with id 42 exists, that row is updated in place.
                if (data == null) {
                    saveData(custContacts);
                }
                else {
                    update(custContacts);
                }
            }
            else {
                logger.error("custContacts == null || custContacts.getId() == null");
            }
        }
        catch (Exception e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }
    
    /**
     * Calls update whenever the id is set, without checking that the row exists. ORMLite's update
     * changes nothing when no row has that id.
     */
    public void updateIfExit(CustomerContact custContacts) {
        try {
            if (custContacts != null && custContacts.getId() != null) {
                update(custContacts);
            }
        }
        catch (Exception e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }
    
    /**
     * Returns the first contact with this id, or null for a null id, no match or any exception.
     */
    public CustomerContact getCustomerContactById(Long id) {
        try {
            if (id != null) {
                QueryBuilder<CustomerContact, Long> query = queryBuilder();
                query.where().eq("id", id);
                CustomerContact customerContact = query.queryForFirst();
                return customerContact;
            }
        }
        catch (Exception e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return null;
    }
}
