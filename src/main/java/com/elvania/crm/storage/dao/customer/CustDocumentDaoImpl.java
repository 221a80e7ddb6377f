/*
 * Stores customer documents (CustDocument) keyed by userId, itemid and pid. Rows can be looked up
 * by id and deleted either by that key triple or by locPkId. saveOrUpdate first looks for a row
 * with the same userId, id, itemid and pid; it updates that row if one is found and otherwise
 * hands the object to saveData. getData and getDataById return null without querying when given
 * null arguments. Failures are logged: reads return null and deletes return false.
 */
package com.elvania.crm.storage.dao.customer;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.customer.CustDocument;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustDocumentDaoImpl extends DbBaseDaoImpl<CustDocument, Long> {
    
    private final Logger logger = LoggerFactory.getLogger(CustDocumentDaoImpl.class);
    
    public CustDocumentDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CustDocument.class);
        
    }
    
    /**
     * Returns the first row whose id equals the argument. Returns null when id is null, when
     * nothing matches, or when the query fails.
     */
    public CustDocument getDataById(Long id) {
        CustDocument data = null;
        if (id != null) {
            try {
                QueryBuilder<CustDocument, Long> query = queryBuilder();
                query.where().eq("id", id);
                data = query.queryForFirst();
            }
            catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
        return data;
    }
    
    /**
     * All three keys must be non-null. If any is null, the query is skipped and null is returned:
     * getData(7, null, 3) gives null, not an empty list.
     */
    public List<CustDocument> getData(Long userId, Long itemid, Long pid) {
        List<CustDocument> datas = null;
        if (userId != null && itemid != null && pid != null) {
            try {
                QueryBuilder<CustDocument, Long> query = queryBuilder();
                query.where().eq("userId", userId).and().eq("pid", pid).and().eq("itemid", itemid);
                datas = query.query();
            }
            catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
        return datas;
    }
    
    /**
     * Deletes rows that match userId, itemid and pid. Returns true unless a SQLException occurs,
     * including when nothing matched.
     */
    public boolean deleteData(Long userId, Long itemid, Long pid) {
        boolean flag = true;
        try {
            DeleteBuilder<CustDocument, Long> deleteBuilder = deleteBuilder();
            Where<CustDocument, Long> where = deleteBuilder.where();
            where.eq("userId", userId).and().eq("itemid", itemid).and().eq("pid", pid);
            deleteBuilder.delete();
        }
        catch (SQLException e) {
            flag = false;
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return flag;
    }
    
    /**
     * Deletes by the locPkId column rather than by id. true means no exception was thrown, not
     * that a row was removed.
     */
    public boolean deleteByDataId(Long locPkId) {
        boolean flag = true;
        try {
            DeleteBuilder<CustDocument, Long> deleteBuilder = deleteBuilder();
            Where<CustDocument, Long> where = deleteBuilder.where();
            where.eq("locPkId", locPkId);
            deleteBuilder.delete();
        }
        catch (SQLException e) {
            flag = false;
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return flag;
    }
    
    /**
     * Chooses between insert and update from a lookup on four fields.
     */
    public void saveOrUpdate(CustDocument custLevel) {
        try {
            if (custLevel != null) {
                Long userId = custLevel.getUserId();
                Long id = custLevel.getId();
                Long itemid = custLevel.getItemid();
                Long pid = custLevel.getPid();
                CustDocument data = null;
                // If any of userId, id, itemid or pid is null, no lookup runs and data stays null,
                // so the object goes to saveData. For example, a document whose id is null is
                // passed to saveData on this path.
                if (userId != null && id != null && itemid != null && pid != null) {
                    QueryBuilder<CustDocument, Long> query = queryBuilder();
                    query.where().eq("userId", userId).and().eq("id", id).and().eq("itemid", itemid).and()
                            .eq("pid", pid);
                    data = query.queryForFirst();
                }
                if (data == null) {
                    saveData(custLevel);
                }
                else {
                    update(custLevel);
                }
            }
        }
        catch (Exception e) {
            
            // Catches Exception, not only SQLException, so a failure in the getters, the lookup or
            // the write is logged and swallowed.
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }
}
