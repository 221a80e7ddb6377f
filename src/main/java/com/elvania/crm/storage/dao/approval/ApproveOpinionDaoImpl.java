/*
 * Persists approval opinions for an order together with the content, attached files and comments
 * that hang off them, using the content, comment and file DAOs the caller passes in. saveData
 * writes an opinion and then its children, stamping each child with the order id and an owner id,
 * and getAllDataByOrderId walks the same links back. A comment's content and files are stored with
 * the comment's id in their opinionId field, which is why reading looks them up by comment id.
 * Errors are logged rather than thrown.
 */
package com.elvania.crm.storage.dao.approval;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.approval.ApproveOpinion;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.storage.dao.dynamic.CommentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.ContentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.ContentFileDaoImpl;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApproveOpinionDaoImpl extends DbBaseDaoImpl<ApproveOpinion, Long> {
    Logger logger = LoggerFactory.getLogger(ApproveOpinionDaoImpl.class);

    public ApproveOpinionDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ApproveOpinion.class);
    }

    /**
     * Returns the order's opinions with the newest createDate first, or null if the query fails.
     */
    public List<ApproveOpinion> getDatasByOrderId(Long orderId) {
        List<ApproveOpinion> results = null;
        QueryBuilder<ApproveOpinion, Long> queryBuilder = queryBuilder();
        try {
            queryBuilder.where().
                    eq("orderId", orderId);
            queryBuilder.orderBy("createDate", false);
            results = queryBuilder.query();
        } catch (SQLException e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
        return results;
    }

    /**
     * 获取所有的数据
     */
    public List<ApproveOpinion> getAllDataByOrderId(Long orderId, ContentDaoImpl contentDao, CommentDaoImpl commentDao, ContentFileDaoImpl contentFileDao) {
        // The result is never null: an order with no opinions, or a failed query, gives an empty
        // list.
        List<ApproveOpinion> approveOpinions = new ArrayList<>();
        List<ApproveOpinion> opinions = getDatasByOrderId(orderId);
        if (null != opinions && opinions.size() > 0) {
            for (ApproveOpinion opinion : opinions) {
                String opinionId = opinion.getId();
                // Files are looked up only when the opinion has content, and are attached only
                // when at least one exists.
                DynamicContent content = contentDao.getByOpinionId(opinionId);
                if (null != content) {
                    List<ContentFile> contentFiles = contentFileDao.getByOpiniopnId(opinionId);
                    if (null != contentFiles && contentFiles.size() > 0) {
                        content.setFileList(contentFiles);
                    }
                    opinion.setContent(content);
                }

                // Comments are linked by the opinion id; each comment's own content and files are
                // then found under the comment's id.
                List<Comment> comments = commentDao.getByOpinionId(opinionId);
                if(null != comments && comments.size() > 0){
                    for (Comment comment: comments) {
                        DynamicContent dynamicContent = contentDao.getByOpinionId(comment.getId());
                        if(null != dynamicContent){
                            List<ContentFile> contentFiles = contentFileDao.getByOpiniopnId(comment.getId());
                      /*给审批评论添加附件列表*/
                            if(null != contentFiles && contentFiles.size() > 0){
                                dynamicContent.setFileList(contentFiles);
                            }
                            comment.setContent(dynamicContent);
                        }
                    }
                    opinion.setCommentList(comments);
                }
                // Every opinion is returned, whether or not it has content or comments.
                approveOpinions.add(opinion);
            }
        }
        return approveOpinions;
    }

    /**
     * 根据单据Id删除其下所有的审批意见数据
     */
    public int deleteByOrderId(Long orderId) {
        // Removes only the opinion rows for the order; contents, comments and files saved with
        // them are not touched by this method.
        int result = 0;
        DeleteBuilder<ApproveOpinion, Long> deleteBuilder = deleteBuilder();
        try {
            deleteBuilder.where().
                    eq("orderId", orderId);
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
        return result;
    }


    /**
     * 保存审批意见以及意见下的内容和评论 and commentContent and commentFileList
     */
    public void saveData(ApproveOpinion approveOpinion, ContentDaoImpl contentDao, CommentDaoImpl commentDao, ContentFileDaoImpl contentFileDao) {
        try {
            String id = approveOpinion.getId();
            Long orderId = approveOpinion.getOrderId();
            // An opinion without an id is not saved, and neither are its children.
            if (null != approveOpinion && null != id) {
                // Calls the inherited single-argument saveData, so the opinion row is written
                // before any child.
                saveData(approveOpinion);
                DynamicContent content = approveOpinion.getContent();
                // The opinion's own content is stored only when its text is non-empty, and its
                // files only when that content is stored.
                if (null != content && StringUtils.hasLength(content.getContent())) {
                    content.setOpinionId(id);
                    content.setOrderId(orderId);
                    contentDao.saveData(content);
                    List<ContentFile> contentFileList = content.getFileList();
                    if(null != contentFileList && contentFileList.size() > 0){
                        for (ContentFile contentFile: contentFileList) {
                            contentFile.setOpinionId(id);
                            contentFile.setOrderId(orderId);
                            contentFileDao.saveData(contentFile);
                        }
                    }
                }
                List<Comment> commentList = approveOpinion.getCommentList();
                if (null != commentList && commentList.size() > 0) {
                    for (Comment comment : commentList) {
                        comment.setOrderId(orderId);
                        comment.setOpinionId(id);
                        commentDao.saveData(comment);

                        // A comment's content is saved whenever it is present, even with empty
                        // text. It is keyed by the comment's id rather than the opinion's, as
                        // getAllDataByOrderId expects.
                        DynamicContent dynamicContent = comment.getContent();
                        if(null != dynamicContent){
                            dynamicContent.setOpinionId(comment.getId());
                            dynamicContent.setOrderId(orderId);
                            contentDao.saveData(dynamicContent);

                            List<ContentFile> contentFileList = dynamicContent.getFileList();
                            if(null != contentFileList && contentFileList.size() > 0){
                                for (ContentFile contentFile: contentFileList) {
                                    contentFile.setOpinionId(comment.getId());
                                    contentFile.setOrderId(orderId);
                                    contentFileDao.saveData(contentFile);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Anything thrown partway is logged; rows written before the failure are not removed
            // by this method.
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    /**
     * Deletes every opinion row in the table, with no order or dbId condition.
     */
    public int deleteAll() {
        int result = 0;
        try {
            DeleteBuilder<ApproveOpinion, Long> deleteBuilder = deleteBuilder();
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return result;
    }
}
