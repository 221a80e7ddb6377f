/*
 * Queries and deletes Comment rows; every query adds a getDbId() condition and a key of dynamicId,
 * opinionId, orderId or the comment's own id. Reads sort by createDate ascending, so comments come
 * back oldest first. saveOrUpdate replaces a comment by looking it up by id, removing it through
 * deleteByCommentId and inserting the new object with saveData. Failures are logged and give a
 * null list or a 0 count.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: CommentDaoImpl
 * @Description: Comment 操作类
 */
public class CommentDaoImpl extends DbBaseDaoImpl<Comment, Long> {

    Logger logger = LoggerFactory.getLogger(CommentDaoImpl.class);

    public CommentDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Comment.class);
    }
    
    public List<Comment> getByDynamicId(String dynamicId) {
        QueryBuilder<Comment, Long> qb = queryBuilder();
        // Remains null when the query throws, which callers must tell apart from an empty list.
        List<Comment> comments = null;
        try {
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
            // Ascending order puts the oldest comment first.
            qb.orderBy("createDate", true);
            comments = qb.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return comments;

    }

    public List<Comment> getByOpinionId(String opinionId) {
        QueryBuilder<Comment, Long> qb = queryBuilder();
        List<Comment> comments = null;
        try {
            // Same query as getByDynamicId, keyed on opinionId instead.
            qb.where().eq("dbId", getDbId()).and().eq("opinionId", opinionId);
            qb.orderBy("createDate", true);
            comments = qb.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return comments;

    }

    public int deleteAll() {
        int row = 0;
        try {
            DeleteBuilder<Comment, Long> qb = deleteBuilder();
            // Removes every comment stored under the current getDbId(); rows under any other dbId
            // are kept.
            qb.where().eq("dbId", getDbId());
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    public int deleteByDynamicId(String dynamicId) {
        int row = 0;
        try {
            DeleteBuilder<Comment, Long> qb = deleteBuilder();
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    public int deleteByCommentId(String id) {
        int row = 0;
        try {
            DeleteBuilder<Comment, Long> qb = deleteBuilder();
            // Matches a single comment by its id within the current database and returns 0 or the
            // number removed.
            qb.where().eq("dbId", getDbId()).and().eq("id", id);
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    public void saveOrUpdate(Comment comment) {
        try {
            // A comment without an id cannot be matched or replaced, so it is dropped without
            // saving.
            if (comment == null || comment.getId() == null) {
                return;
            }
            QueryBuilder<Comment, Long> qb = queryBuilder();
            qb.where().eq("dbId", getDbId()).and().eq("id", comment.getId());
            Comment data = qb.queryForFirst();
            // The lookup only decides whether an old row must go first; saveData runs either way,
            // so a new id inserts and a known id replaces.
            if (data != null) {
                deleteByCommentId(comment.getId());
            }
            saveData(comment);
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    /** 
     * 根据orderId删除 
     */  
    public int deleteByOrderId(Long orderId){  
        int row = 0;
        DeleteBuilder<Comment, Long> qb = deleteBuilder();  
        try {  
            // Deletes every comment tied to the given orderId within the current database and
            // returns the count.
            qb.where().eq("dbId", getDbId()).and().eq("orderId", orderId);  
            row = qb.delete();
        } catch (SQLException e) {  
            logger.error("Exception: " + Utils.getStackTrace(e));  
        }  
        return row;  
    } 

    public int deleteByOpinionId(String id) {
        int row = 0;
        try {
            DeleteBuilder<Comment, Long> qb = deleteBuilder();
            // Clears all comments of one opinion in the current database; the count is 0 on
            // failure.
            qb.where().eq("dbId", getDbId()).and().eq("opinionId", id);
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }
}
