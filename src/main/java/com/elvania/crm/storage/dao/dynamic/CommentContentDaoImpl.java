/*
 * Stores one text per key of getDbId(), dynamicId, userId and isComment in the CommentContent
 * table. getContentByUserId reads that text, deleteCommentContent removes it, and saveOrUpdate
 * either rewrites the content column of the matching row or inserts a new one. Every query here
 * matches on all four key columns, so one dynamic can hold separate texts for a comment and a
 * non-comment from the same user.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.CommentContent;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: CommentContentDaoImpl
 * @Description: CommentContent 操作类
 */
public class CommentContentDaoImpl extends DbBaseDaoImpl<CommentContent, Long> {

    Logger logger = LoggerFactory.getLogger(CommentContentDaoImpl.class);

    public CommentContentDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CommentContent.class);
    }

    public String getContentByUserId(long userId, String dynamicId, boolean isComment) {
        QueryBuilder<CommentContent, Long> qb = queryBuilder();
        try {
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId)
                    .and().eq("userId", userId).and().eq("isComment", isComment);
            // Only the first matching row is read; its content string is the result.
            CommentContent commentContent = qb.queryForFirst();
            if (commentContent != null) {
                return commentContent.getContent();
            }
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        // null is returned both when no row matches and when the query fails.
        return null;
    }

    public int deleteCommentContent(String dynamicId, Long userId, boolean isComment) {
        int row = 0;
        try {
            DeleteBuilder<CommentContent, Long> qb = deleteBuilder();
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId)
                    .and().eq("userId", userId).and().eq("isComment", isComment);
            // The returned count is 0 when nothing matched or when the delete failed and was
            // logged.
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    public void saveOrUpdate(CommentContent commentContent) {
        try {
            // Without a dynamicId there is no key to look up, so nothing is saved.
            if (commentContent == null || commentContent.getDynamicId() == null) {
                return;
            }
            QueryBuilder<CommentContent, Long> qb = queryBuilder();
            qb.where().eq("dbId", getDbId()).and()
                    .eq("dynamicId", commentContent.getDynamicId()).and()
                    .eq("userId", commentContent.getUserId()).and()
                    .eq("isComment", commentContent.isComment());
            CommentContent data = qb.queryForFirst();
            // When a row exists, only its content column is updated in place, so its id and other
            // stored fields stay as they were.
            if (data != null) {
                UpdateBuilder<CommentContent, Long> qb2 = updateBuilder();
                qb2.updateColumnValue("content", commentContent.getContent());
                qb2.where().eq("dbId", getDbId()).and()
                        .eq("dynamicId", commentContent.getDynamicId()).and()
                        .eq("userId", commentContent.getUserId()).and()
                        .eq("isComment", commentContent.isComment());
                qb2.update();
            } else {
                // When no row matches, the whole object is inserted through saveData.
                saveData(commentContent);
            }
        } catch (Exception e) {
            // Any Exception, not only SQLException, ends here, so a failed save is logged and the
            // caller gets no signal.
            logger.error("Exception: " + Utils.getStackTrace(e));

        }
    }
}
