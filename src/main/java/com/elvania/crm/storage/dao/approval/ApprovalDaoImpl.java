/*
 * Stores Approval rows keyed by action, type and userId within the current dbId. Listing, deleting
 * and unread counting all apply that same four-column match, while saveOrUpdate adds orderId to
 * find a single existing row to refresh. SQLException is logged and not rethrown.
 */
package com.elvania.crm.storage.dao.approval;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.approval.Approval;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 审批流程相关
 */
public class ApprovalDaoImpl extends DbBaseDaoImpl<Approval, Long> {
    private Logger logger = LoggerFactory.getLogger(ApprovalDaoImpl.class);

    public ApprovalDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Approval.class);
    }


    /**
     * Returns every matching row in no set order, or null if the query fails.
     */
    public List<Approval> getListByType(int action, int type, Long userId) {
        List<Approval> list = null;
        try {
            QueryBuilder<Approval, Long> query = queryBuilder();
            query.where().
                    eq("dbId", getDbId()).and().
                    eq("action", action).and().
                    eq("type", type).and().
                    eq("userId", userId);
            list = query.query();
        } catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
        return list;

    }

    /**
     * 去除审批流程状态
     */
    public void deleteByStuts(int action, int type, Long userId) {
        try {
            DeleteBuilder<Approval, Long> delete = deleteBuilder();
            delete.where().
                    eq("dbId", getDbId()).and().
                    eq("action", action).and().
                    eq("type", type).and().
                    eq("userId", userId);
            delete.delete();
        } catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * Looks for a stored row with the same orderId, action, type and userId; if there is none, the
     * approval is inserted. If one exists, the incoming object keeps the stored creatorName when
     * its own is empty, and takes the stored dbId and locPkId before update.
     */
    public void saveOrUpdate(Approval approval, int action, int type, Long userId) {
        try {
            QueryBuilder<Approval, Long> queryBuilder = queryBuilder();
            queryBuilder.where().
                    eq("dbId", getDbId()).and().
                    eq("orderId", approval.getOrderId()).and().
                    eq("action", action).and().
                    eq("type", type).and().
                    eq("userId", userId);
            Approval apv = queryBuilder.queryForFirst();
            if (apv == null) {
                saveData(approval);
            } else {
                //后台不返回creatorName那么就从本地取
                String creatorName = approval.getCreatorName();
                if (!StringUtils.hasLength(creatorName)) {
                    approval.setCreatorName(apv.getCreatorName());
                }
                approval.setDbId(apv.getDbId());
                approval.setLocPkId(apv.getLocPkId());
                update(approval);
            }
        } catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    public long getUnreadCount(int action, List<Integer> typeList, Long userId) {
        if (typeList == null || userId == null) {
            // -1 marks a null type list or user, which keeps it apart from a real count of 0.
            return -1L;
        }
        long unreadCount = 0;
        try {
            QueryBuilder<Approval, Long> query = queryBuilder();
            // One query per type, each adding isRead = 0, and the sizes are summed. For example,
            // types [1, 2] holding 3 and 0 unread rows give 3. A type listed twice is counted
            // twice, and an exception midway returns the sum gathered so far.
            for (int type : typeList) {
                List<Approval> approvals = query
                        .where()
                        .eq("dbId", getDbId())
                        .and()
                        .eq("action", action)
                        .and()
                        .eq("type", type)
                        .and()
                        .eq("userId", userId)
                        .and()
                        .eq("isRead", 0)
                        .query();
                unreadCount += approvals.size();
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return unreadCount;
    }
}
