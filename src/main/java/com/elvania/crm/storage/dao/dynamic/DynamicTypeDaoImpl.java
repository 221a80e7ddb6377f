/*
 * Maintains DynamicType rows, each carrying a dynamicId, a dynamicType, a userId and a groupId. It
 * serves lists filtered by type, user or group, newest createDate first. Each of those three keys
 * has a bulk delete that keeps rows whose isSendFailed is true, and a saveOrUpdateBy method that
 * deletes rows matching dynamicId plus that key before saving. saveOrUpdateByDynamicId instead
 * moves a matching row to another group in place. Every statement is scoped by getDbId(), and
 * errors are logged rather than thrown, except in removeDynamicType.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.DynamicType;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态类型
 */
public class DynamicTypeDaoImpl extends DbBaseDaoImpl<DynamicType, Long> {

	Logger logger = LoggerFactory.getLogger(DynamicTypeDaoImpl.class);

	public DynamicTypeDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DynamicType.class);
	}

	/** 根据 数据类型获得列表 */
	public List<DynamicType> getByDynamicType(long dynamicType) {
		// This stays null if the query throws. Otherwise the list may be empty.
		List<DynamicType> list = null;
		QueryBuilder<DynamicType, Long> queryBuilder = queryBuilder();
		try {

			queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicType", dynamicType);
			// Passing false to orderBy sorts createDate descending, so the newest type entry comes
			// first.
			queryBuilder.orderBy("createDate", false);
			list = queryBuilder.query();

		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return list;
	}

	/** 根据动态userId 获取 */
	public List<DynamicType> getByDynamicUserId(Long userId) {
		List<DynamicType> list = null;
		QueryBuilder<DynamicType, Long> queryBuilder = queryBuilder();
		try {

			queryBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			queryBuilder.orderBy("createDate", false);
			list = queryBuilder.query();

		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return list;
	}

	/** 根据 动态Group 获取 */
	public List<DynamicType> getByDynamicGroupId(String groupId) {
		List<DynamicType> list = null;

		QueryBuilder<DynamicType, Long> queryBuilder = queryBuilder();

		try {

			queryBuilder.where().eq("dbId", getDbId()).and().eq("groupId", groupId);
			queryBuilder.orderBy("createDate", false);
			list = queryBuilder.query();

		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return list;
	}

	/** delete all 数据 */
	public int deleteAll() {
		int count = 0;
		try {
			DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
			// This clears every type row in the dbId, including those with isSendFailed set,
			// unlike the type, user and group deletes below.
			deleteBuilder.where().eq("dbId", getDbId());
			count = deleteBuilder.delete();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return count;
	}

	/** 根据 DynamicId 删除 */
	public int deleteByDynamicId(String dynamicId) {
		int count = 0;
		try {
			DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
			// There is no isSendFailed condition here, so failed rows for this dynamic are removed
			// too.
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
			count = deleteBuilder.delete();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return count;
	}

	public int deleteByDynamicType(long dynamicType) {
		int count = 0;
		try {
			DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
			// Rows with isSendFailed true survive. For example, three rows of type 2 with one
			// marked failed leave that one in place, and the method returns 2.
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicType", dynamicType).and().eq("isSendFailed",false);
			count = deleteBuilder.delete();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return count;
	}

	public int deleteByDynamicUserId(Long userId) {
		int count = 0;
		try {
			DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
			// The same isSendFailed false condition applies here, so a user's failed rows are
			// kept.
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId).and().eq("isSendFailed",false);
			count = deleteBuilder.delete();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return count;
	}

	public int deleteByDynamicGroupId(String groupId) {
		int count = 0;
		try {
			DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
			// Failed rows in the group are kept. Only rows with isSendFailed false are deleted.
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("groupId", groupId).and().eq("isSendFailed",false);
			count = deleteBuilder.delete();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return count;
	}

	public void saveOrUpdateByType(DynamicType dynamicType) {
		try {
			if (dynamicType != null && dynamicType.getDynamicId() != null) {
				QueryBuilder<DynamicType, Long> queryBuilder = queryBuilder();
				// A match needs both dynamicId and dynamicType, so rows of the same dynamic under
				// other types are left alone.
				queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicType.getDynamicId()).and().eq("dynamicType", dynamicType.getDynamicType());
				DynamicType data = queryBuilder.queryForFirst();
				if (null != data) {
					DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
					// The delete repeats the lookup's conditions and runs whatever the
					// isSendFailed value. It removes every such row before the new one is saved.
					deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicType.getDynamicId()).and().eq("dynamicType", dynamicType.getDynamicType());
					deleteBuilder.delete();
				}
				saveData(dynamicType);
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}

	public void saveOrUpdateByUserId(DynamicType dynamicType) {
		try {
			if (dynamicType != null && dynamicType.getDynamicId() != null) {
				QueryBuilder<DynamicType, Long> queryBuilder = queryBuilder();
				// Here the key is dynamicId plus the object's userId, so rows of the same dynamic
				// for other users are untouched.
				queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicType.getDynamicId()).and().eq("userId", dynamicType.getUserId());
				DynamicType data = queryBuilder.queryForFirst();
				if (null != data) {
					DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
					deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicType.getDynamicId()).and().eq("userId", dynamicType.getUserId());
					deleteBuilder.delete();
				}
				saveData(dynamicType);
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}

	public void saveOrUpdateByGroupId(DynamicType dynamicType) {
		try {
			if (dynamicType != null && dynamicType.getDynamicId() != null) {
				QueryBuilder<DynamicType, Long> queryBuilder = queryBuilder();
				// Here the key is dynamicId plus the object's groupId. The same dynamic stored
				// under another group keeps that row.
				queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicType.getDynamicId()).and().eq("groupId", dynamicType.getGroupId());
				DynamicType data = queryBuilder.queryForFirst();
				if (null != data) {
					DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
					deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicType.getDynamicId()).and().eq("groupId", dynamicType.getGroupId());
					deleteBuilder.delete();
				}
				saveData(dynamicType);
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}
	
	/** A row stored under groupId with the same type is moved to the type's group; otherwise the type is saved as new. */
	public void saveOrUpdateByDynamicId(DynamicType dynamicType ,String groupId) {
		try {
			if (dynamicType != null && dynamicType.getDynamicId() != null) {
				QueryBuilder<DynamicType, Long> queryBuilder = queryBuilder();
				// The lookup uses the groupId argument, which is the group the row currently sits
				// in, not the group carried by dynamicType.
				queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicType.getDynamicId()).and().eq("groupId", groupId);
				DynamicType data = queryBuilder.queryForFirst();
				// For example, take a stored row with dynamicId "d", group "g1" and type 2, and a
				// call with groupId "g1" and an object in group "g2" of type 2. That row is moved
				// to "g2". If the stored type were 3, a new row would be saved instead.
				if (null != data && data.getDynamicType() == dynamicType.getDynamicType()) {
					UpdateBuilder<DynamicType, Long> builder = updateBuilder();
					// Only groupId is changed. The stored rows keep their other columns, and the
					// passed object itself is not saved on this path.
					builder.updateColumnValue("groupId", dynamicType.getGroupId());
					builder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicType.getDynamicId()).and().eq("groupId", groupId);
					builder.update();
				}else{
					// This path is taken when no row exists under the old group or its type
					// differs. A differently typed row in the old group stays where it is.
					saveData(dynamicType);
				}
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}
	
	public int removeDynamicType(String dynamicId , long type){
		// This removes rows with this dynamicId and type whatever their isSendFailed flag. SQL
		// errors are printed with printStackTrace instead of the logger, and 0 is returned.
		DeleteBuilder<DynamicType, Long> deleteBuilder = deleteBuilder();
		int delete = 0;
		try {
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId).and().eq("dynamicType", type);
			delete = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return delete;
	}

}
