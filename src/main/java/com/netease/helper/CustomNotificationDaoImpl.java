package com.netease.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.netease.notification.CustomNotification;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: CustomNotificationDaoImpl
 * @Description: 系统提醒数据库操作
 */
public class CustomNotificationDaoImpl extends DbBaseDaoImpl<CustomNotification, Long> {

    private Logger logger = LoggerFactory.getLogger(CustomNotificationDaoImpl.class);

    /**
     * Holder class: the DAO is looked up once, on first getInstance call; if the lookup throws,
     * instance stays null for the life of the process.
     */
    private static class SystemAlertDaoImplHelper {
        private static CustomNotificationDaoImpl instance;

        static {
            try {
                instance = (CustomNotificationDaoImpl) DBHelper.getInstance().getDao(
                        CustomNotification.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static CustomNotificationDaoImpl getInstance() {
        return SystemAlertDaoImplHelper.instance;
    }

    public CustomNotificationDaoImpl(ConnectionSource connectionSource) throws Exception {
        super(connectionSource, CustomNotification.class);
    }

    /**
     * 批量保存，已存在的不再保存
     *
     * @param alertList
     */
    public void saveOrUpdateAll(List<CustomNotification> alertList) {
        for (CustomNotification alert : alertList) {
            saveOrUpdate(alert);
        }
    }

    public void saveOrUpdate(CustomNotification alert) {
        try {
            QueryBuilder<CustomNotification, Long> qb = this.queryBuilder();
            Where<CustomNotification, Long> where = qb.where();
            where.eq("dbId", getDbId()).and().eq("userId", DataUtils.getUserId()).and()
                    .in("dataId", alert.getDataId());
            CustomNotification old = qb.queryForFirst();
            if (old == null) {
                // The stored row is stamped with the current user, overriding any userId the
                // caller set.
                alert.setUserId(DataUtils.getUserId());
                create(alert);
            }
        } catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 获取指定模块提醒列表
     *
     * @param userId
     * @param type
     * @return
     */
    public List<CustomNotification> getAlertsByModule(Long userId, Object... type) {
        // Returns null, not an empty list, when the query fails.
        List<CustomNotification> alerts = null;
        try {
            QueryBuilder<CustomNotification, Long> qb = this.queryBuilder();
            Where<CustomNotification, Long> where = qb.where();
            where.eq("dbId", getDbId()).and().eq("userId", userId).and().in("messageType", type);
            alerts = this.query(qb.prepare());
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return alerts;
    }

    /**
     * 批量查询未读数量
     *
     * @param userId
     * @param modules
     * @return
     */
    public Map<String, Integer> getSNUnread(Long userId, CustomNotification.Type[] modules) {
        Map<String, Integer> resultMap = null;
        if (modules != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("select messageType, count(").append("locPkId")
                        .append(") as unread from im_system_alert");
                // Only rows whose read column is '0' count as unread.
                sb.append(" where").append(" `read` = '0'");
                sb.append(" and dbId = ").append(String.valueOf(getDbId()));
                sb.append(" and userId = ").append(String.valueOf(userId));
                sb.append(" and ").append("`messageType` in (");
                for (CustomNotification.Type type : modules) {
                    // Type names are quoted into the SQL text; each appended name is followed by a
                    // comma.
                    sb.append("'").append(type.name()).append("'").append(",");
                }
                // Drops the trailing comma; with an empty modules array this removes the "("
                // instead and the SQL is malformed, so the error is logged and null returned.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(") group by messageType;");

                GenericRawResults<String[]> genericResults = queryRaw(sb.toString());

                List<String[]> res = genericResults.getResults();
                if (res != null) {
                    // Only types with at least one unread row appear as keys; a missing key means
                    // zero, e.g. {email=3} when only email has unread rows.
                    resultMap = new HashMap<String, Integer>();
                    for (String[] subres : res) {
                        if (subres != null) {
                            resultMap.put(subres[0], Integer.valueOf(subres[1]));
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return resultMap;
    }

    /**
     * 查询某个模块未读
     *
     * @param userId
     * @param modules
     * @return
     */
    public int getAlertUnread(Long userId, CustomNotification.Type[] modules) {
        int unread = 0;
        if (modules != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("select count(").append("locPkId")
                        .append(") as unread from im_system_alert");
                sb.append(" where").append(" `read` = '0'");
                sb.append(" and dbId = ").append(String.valueOf(getDbId()));
                sb.append(" and userId = ").append(String.valueOf(userId));
                sb.append(" and ").append("`messageType` in (");
                for (CustomNotification.Type type : modules) {
                    sb.append("'").append(type.name()).append("'").append(",");
                }
                // Same trailing comma removal as above; an empty array makes a malformed query and
                // the method returns 0.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(");");

                GenericRawResults<String[]> genericResults = queryRaw(sb.toString());

                String[] res = genericResults.getFirstResult();
                if (res != null) {
                    String subres = res[0];
                    if (subres != null) {
                        unread = Integer.valueOf(subres);
                    }
                }
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return unread;
    }

    /**
     * 查询某个模块最晚的时间
     *
     * @param userId
     * @param modules
     * @return
     */
    public Long getLastestTime(Long userId, CustomNotification.Type[] modules) {
        if (modules != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("select max(").append("createdTime")
                        .append(") as lastesttime from im_system_alert");
                sb.append(" where");
                sb.append(" dbId = ").append(String.valueOf(getDbId()));
                sb.append(" and userId = ").append(String.valueOf(userId));
                sb.append(" and ").append("`messageType` in (");
                for (CustomNotification.Type type : modules) {
                    sb.append("'").append(type.name()).append("'").append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append(");");

                // max() over no rows yields a single row holding null, which falls through to 0.
                GenericRawResults<String[]> genericResults = queryRaw(sb.toString());

                String[] res = genericResults.getFirstResult();
                if (res != null) {
                    String subres = res[0];
                    System.out.println("lastestTime:" + subres);
                    if (subres != null) {
                        return Long.valueOf(subres);
                    }
                }
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }

        // 0 means no rows, no modules or a failed query; callers cannot tell these apart.
        return 0l;
    }

    public int deleteAlert(Long userId, Object... type) {
        int result = 0;
        // Null types deletes nothing; the query scope is always limited to dbId and userId.
        if (type != null) {
            try {
                DeleteBuilder<CustomNotification, Long> db = this.deleteBuilder();
                db.where().eq("dbId", getDbId()).and().eq("userId", userId).and()
                        .in("messageType", type);
                result = db.delete();
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return result;
    }

    public int deleteAll(Long userId) {
        int result = 0;
        try {
            DeleteBuilder<CustomNotification, Long> db = this.deleteBuilder();
            db.where().eq("dbId", getDbId()).and().eq("userId", userId);
            result = db.delete();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }

        return result;
    }

    public int deleteByDataId(String dataId) {
        int result = 0;
        try {
            DeleteBuilder<CustomNotification, Long> db = this.deleteBuilder();
            db.where().eq("dbId", getDbId()).and().eq("userId", DataUtils.getUserId()).and()
                    .eq("dataId", dataId);
            result = db.delete();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }

        return result;
    }

    public int deleteByMsgTime(Long userId, Long createdTime) {
        int result = 0;
        try {
            DeleteBuilder<CustomNotification, Long> db = this.deleteBuilder();
            db.where().eq("dbId", getDbId()).and().eq("userId", userId).and()
                    .lt("createdTime", createdTime);
            result = db.delete();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }

        return result;
    }

    /**
     * Deletes each alert whose JSON content lists a mail item with the given dataId; nothing is
     * returned.
     */
    public void getAlertContent(Long userId, Long dataId, Object... type) {
        List<CustomNotification> list = getAlertsByModule(userId, type);
        if (list != null && list.size() > 0) {
            for (CustomNotification alert : list) {
                String content = alert.getContent();
                if (StringUtils.hasLength(content)) {
                    List<MailItem> lis = new Gson().fromJson(content,
                            new TypeToken<List<MailItem>>() {
                            }.getType());
                    if (lis != null && lis.size() > 0) {
                        for (MailItem mailItem : lis) {
                            // Compares Long references with ==, so the match depends on boxing
                            // rather than numeric value.
                            if (dataId == mailItem.getDataId()) {
                                try {
                                    delete(alert);
                                    // Stops scanning this alert's items after deleting it; the
                                    // outer loop goes on to the next alert.
                                    break;
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * function: 获取所有的未读消息条数
     * parameter: @param ownerId 当前用户的ID
     * parameter: @return 未读条数
     * retrun: int
     */
    public int getAllunReadCount(String ownerId) {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select count(").append("locPkId")
                    .append(") as unread_count from im_system_alert ");
            // alter_dynamic alerts are excluded from the total; unlike the other counts this
            // ignores the read flag.
            sb.append("where dbId = ? and userId = ? and messageType <> '")
                    .append(CustomNotification.Type.alter_dynamic.name()).append("'");
            // dbId and ownerId are bound as parameters, not spliced into the SQL.
            String params[] = {String.valueOf(getDbId()), ownerId};
            GenericRawResults<String[]> genericResults = queryRaw(sb.toString(),
                    params);
            String[] res = genericResults.getFirstResult();
            if (res != null) {
                String c = res[0];
                if (c != null) {
                    count = Integer.valueOf(c);
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }
}
