/*
 * Stores feed records ("dynamics") in the local database and rebuilds them, using DAOs from the
 * DBHelper singleton. Each Dynamic is split across separate tables for its stream header, content,
 * content files, comments, approvers and location, all keyed by the dynamic's id; a comment's
 * content and files are keyed by the comment's id instead. The save methods first write a
 * DynamicType index row that ties the dynamic to a type, user or group, then call saveDynamic.
 * saveDynamic clears the old child rows and writes new ones. The read methods look up those index
 * rows and rebuild each Dynamic through getDynamic. Database failures are logged rather than
 * rethrown, so callers only see an empty or partial list, a null, or nothing.
 */
package com.elvania.crm.util.dynamic;

import android.text.TextUtils;

import com.elvania.crm.IDbListener;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.approval.ApproveOpinion;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.dynamic.DynamicApprove;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.dynamic.DynamicLocation;
import com.elvania.crm.data.model.dynamic.DynamicType;
import com.elvania.crm.data.model.dynamic.Stream;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.ApproveOpinionDaoImpl;
import com.elvania.crm.storage.dao.dynamic.CommentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.ContentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.ContentFileDaoImpl;
import com.elvania.crm.storage.dao.dynamic.DynamicApproveDaoImpl;
import com.elvania.crm.storage.dao.dynamic.DynamicDaoImpl;
import com.elvania.crm.storage.dao.dynamic.DynamicLocationDaoImpl;
import com.elvania.crm.storage.dao.dynamic.DynamicStreamDaoImpl;
import com.elvania.crm.storage.dao.dynamic.DynamicTypeDaoImpl;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicUtil {
    private static final Logger logger = LoggerFactory.getLogger(DynamicUtil.class);
    /**
     * Shared pool that stays null until the first getExecutorService call; none of the database
     * methods here submit work to it.
     */
    private static ExecutorService sExecutorService;

    /**
     * Writes only the base Dynamic row. Child rows (stream, content, comments, approvers,
     * location) and the DynamicType index are left as they are, so changes to those parts of dy
     * are not stored here.
     */
    public static void updateDynamic(Dynamic dy) {
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicDaoImpl dynamicDao = (DynamicDaoImpl) db.getDao(Dynamic.class);
            dynamicDao.saveOrUpdate(dy);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 删除所有动态信息
     */
    public static void deleteAllDynamic() {
        // Clears every table reached through these nine DAOs, including approve opinions, which
        // deleteDynamic does not touch.
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicDaoImpl dynamicDao = (DynamicDaoImpl) db.getDao(Dynamic.class);
            CommentDaoImpl commentDao = (CommentDaoImpl) db.getDao(Comment.class);
            ContentDaoImpl contentDao = (ContentDaoImpl) db.getDao(DynamicContent.class);
            DynamicStreamDaoImpl dynamicStreamDao = (DynamicStreamDaoImpl) db.getDao(Stream.class);
            ContentFileDaoImpl contentFileDao = (ContentFileDaoImpl) db.getDao(ContentFile.class);
            DynamicApproveDaoImpl dynamicApproveDao = (DynamicApproveDaoImpl) db
                    .getDao(DynamicApprove.class);
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            DynamicLocationDaoImpl dynamicLocationDao = (DynamicLocationDaoImpl) db
                    .getDao(DynamicLocation.class);
            // All the deletes share one try block, so if one deleteAll throws, the ones after it
            // are skipped and the tables are left partly cleared.
            ApproveOpinionDaoImpl approveOpinionDao = (ApproveOpinionDaoImpl) db
                    .getDao(ApproveOpinion.class);
            // 删除所有动态类型
            dynamicTypeDao.deleteAll();
            // 删除所有动态信息
            dynamicDao.deleteAll();
            // 删除所有动态评论信息
            commentDao.deleteAll();
            // 删除所有动态内容
            contentDao.deleteAll();
            // 删除所有动态头部信息
            dynamicStreamDao.deleteAll();
            // 删除所有动态内容关联文件
            contentFileDao.deleteAll();
            // 删除所有动态审批信息
            dynamicApproveDao.deleteAll();
            // 删除所有动态所在地址信息
            dynamicLocationDao.deleteAll();
            // 删除所有动态审批意见
            approveOpinionDao.deleteAll();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 根据类型删除所有动态
     *
     * @param dynamicType
     *            动态类型
     */
    public static void deleteAllDynamicByType(long dynamicType) {
        // Removes only the DynamicType index rows for this type. The Dynamic rows and their
        // children stay: a dynamic also indexed under a user or group still loads through that
        // path, and getDynamic can still reach any of them by id.
        DBHelper db = DBHelper.getInstance();
        try {
            // 删除所有动态类型
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            dynamicTypeDao.deleteByDynamicType(dynamicType);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 根据用户Id删除所有动态
     *
     * @param userId
     *            用户Id
     */
    public static void deleteAllDynamicByUserId(Long userId) {
        // Like the type variant, this drops only index rows for the user and keeps the dynamic
        // data itself.
        DBHelper db = DBHelper.getInstance();
        try {
            // 删除所有动态类型
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            dynamicTypeDao.deleteByDynamicUserId(userId);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 根据团队Id删除所有动态
     *
     * @param groupId
     *            团队Id
     */
    public static void deleteAllDynamicByGroupId(String groupId) {
        // Drops only the group's index rows. Dynamic rows and child rows stay and can still be
        // loaded by id.
        DBHelper db = DBHelper.getInstance();
        try {
            // 删除所有动态类型
            DynamicTypeDaoImpl dynamicTypeDaoImpl = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            dynamicTypeDaoImpl.deleteByDynamicGroupId(groupId);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 删除动态信息
     *
     * @param dy
     *            Dynamic
     */
    public static void deleteDynamic(Dynamic dy) {
        // Removes the dynamic's index rows, every child row keyed by its id, and the content rows
        // keyed by each comment's id.
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicDaoImpl dynamicDao = (DynamicDaoImpl) db.getDao(Dynamic.class);
            CommentDaoImpl commentDao = (CommentDaoImpl) db.getDao(Comment.class);
            ContentDaoImpl contentDao = (ContentDaoImpl) db.getDao(DynamicContent.class);
            DynamicStreamDaoImpl dynamicStreamDao = (DynamicStreamDaoImpl) db.getDao(Stream.class);
            ContentFileDaoImpl contentFileDao = (ContentFileDaoImpl) db.getDao(ContentFile.class);
            DynamicApproveDaoImpl dynamicApproveDao = (DynamicApproveDaoImpl) db
                    .getDao(DynamicApprove.class);
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            DynamicLocationDaoImpl dynamicLocationDao = (DynamicLocationDaoImpl) db
                    .getDao(DynamicLocation.class);

            // 删除动态评论内容
            List<Comment> commentList = dy.getCommentList();
            // Comment content is found through the in-memory comment list on dy, not through a
            // query. A dy built without comments therefore leaves any comment content rows in
            // place, although the comment rows themselves are still deleted by dynamic id below.
            if (commentList != null) {
                for (Comment comment : commentList) {
                    contentDao.deleteByDynamicId(comment.getId());
                }
            }

            // Child rows are removed before the base row, so a failure partway leaves the base
            // Dynamic row behind and the dynamic stays reachable by id.
            String dynamicId = dy.getId();
            dynamicTypeDao.deleteByDynamicId(dynamicId);
            // 删除动态头部信息
            dynamicStreamDao.deleteByDynamicId(dynamicId);
            // 删除动态内容
            contentDao.deleteByDynamicId(dynamicId);
            // 删除动态内容关联文件
            contentFileDao.deleteByDynamicId(dynamicId);
            // 删除动态评论信息
            commentDao.deleteByDynamicId(dynamicId);
            // 删除动态审批信息
            dynamicApproveDao.deleteByDynamicId(dynamicId);
            // 删除动态所在地址信息
            dynamicLocationDao.deleteByDynamicId(dynamicId);
            // 删除动态信息
            dynamicDao.deleteById(dynamicId);

            DynamicTypeDaoImpl dynamicTypeDaoImpl = (DynamicTypeDaoImpl) db
                    .getDao(DynamicType.class);
            dynamicTypeDaoImpl.deleteByDynamicId(dynamicId);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 删除动态评论
     *
     * @param comment
     *            Comment
     */
    public static void deleteDynamicComment(Comment comment) {
        // A null comment does nothing. Content rows come out first, keyed by the comment id in the
        // same column that holds dynamic ids; then the comment row is removed.
        if (comment != null) {
            DBHelper db = DBHelper.getInstance();
            try {
                CommentDaoImpl commentDao = (CommentDaoImpl) db.getDao(Comment.class);
                ContentDaoImpl contentDao = (ContentDaoImpl) db.getDao(DynamicContent.class);
                contentDao.deleteByDynamicId(comment.getId());
                commentDao.deleteByCommentId(comment.getId());
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
    }

    /**
     * 添加动态评论
     *
     * @param comment
     *            Comment
     */
    public static void addDynamicComment(Comment comment) {
        // Does not set the comment's own dynamic id, unlike saveDynamic. The caller must have
        // linked the comment to its parent already, or getDynamic will not find it by the parent's
        // id.
        if (comment != null) {
            DBHelper db = DBHelper.getInstance();
            try {
                CommentDaoImpl commentDao = (CommentDaoImpl) db.getDao(Comment.class);
                ContentDaoImpl contentDao = (ContentDaoImpl) db.getDao(DynamicContent.class);
                ContentFileDaoImpl contentFileDao = (ContentFileDaoImpl) db
                        .getDao(ContentFile.class);

                // No old content or file rows are deleted first. Rows whose keys are absent from
                // the new data stay in the tables.
                DynamicContent content = comment.getContent();
                if (content != null) {
                    // Keying the content by the comment id is what lets getDynamic find it with
                    // contentDao.getByDynamicId(comment.getId()).
                    content.setDynamicId(comment.getId());
                    // 存入动态评论内容信息
                    contentDao.saveOrUpdate(content);

                    List<ContentFile> fileList = content.getFileList();
                    // A null or empty file list stores only the content row. Null entries in the
                    // list are skipped.
                    if (fileList != null && fileList.size() > 0) {
                        for (ContentFile file : fileList) {
                            if (file != null) {
                                file.setDynamicId(comment.getId());
                                // 存入动态评论内容关联文件信息
                                contentFileDao.saveOrUpdate(file);
                            }
                        }
                    }
                }
                // 存入动态评论基本信息
                commentDao.saveOrUpdate(comment);
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
    }

    /**
     * 通过动态类型 获取所有动态
     *
     * @param dynamicType
     *            type
     * @return List
     */
    public static List<Dynamic> getAllDynamicByType(long dynamicType) {
        // Each index row costs a full getDynamic rebuild: several queries, plus one more rebuild
        // per repost level. Index rows whose Dynamic row is gone return null and are skipped.
        List<Dynamic> dynamicList = new ArrayList<Dynamic>();
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            List<DynamicType> dyTypeList = dynamicTypeDao.getByDynamicType(dynamicType);

            if (dyTypeList != null) {
                for (DynamicType dyType : dyTypeList) {
                    Dynamic dy = getDynamic(dyType.getDynamicId());
                    if (dy != null) {
                        dynamicList.add(dy);
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, and the list collected so far is returned. The result is
            // never null.
            logger.error(Utils.getStackTrace(e));
        }
        return dynamicList;
    }

    /**
     * 通过用户ID 获取该用户所有动态
     *
     * @param userId
     *            Long
     * @return List Dynamic
     */
    public static List<Dynamic> getAllDynamicByUserId(Long userId) {
        // Same lookup as the type variant, but through index rows that carry this user id; order
        // follows whatever getByDynamicUserId returns.
        List<Dynamic> dynamicList = new ArrayList<Dynamic>();
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            List<DynamicType> dyTypeList = dynamicTypeDao.getByDynamicUserId(userId);

            if (dyTypeList != null) {
                for (DynamicType dyType : dyTypeList) {
                    Dynamic dy = getDynamic(dyType.getDynamicId());
                    if (dy != null) {
                        dynamicList.add(dy);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return dynamicList;
    }

    /**
     * 通过团队ID 获取该团队下的所有动态
     *
     * @param groupId
     *            String 团队Id
     * @return List Dynamic
     */
    public static List<Dynamic> getAllDynamicByGroupId(String groupId, Integer... isSendFailed) {
        // The varargs act as an optional filter, and only the first element is used. For example,
        // getAllDynamicByGroupId("42", 1) keeps only dynamics whose getIsSendFailed() equals 1,
        // while getAllDynamicByGroupId("42") keeps all of them.
        List<Dynamic> dynamicList = new ArrayList<Dynamic>();
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            List<DynamicType> dyTypeList = dynamicTypeDao.getByDynamicGroupId(groupId);

            if (dyTypeList != null) {
                for (DynamicType dyType : dyTypeList) {
                    Dynamic dy = getDynamic(dyType.getDynamicId());
                    if (dy != null) {
                        // A null array, passed as an explicit cast, also means no filter. That
                        // goes through the else branch.
                        if (isSendFailed != null && isSendFailed.length > 0
                                && dy.getIsSendFailed() == isSendFailed[0]) {
                            dynamicList.add(dy);
                        } else if (isSendFailed == null || isSendFailed.length == 0) {
                            dynamicList.add(dy);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return dynamicList;
    }

    /**
     * 通过动态ID 获取该动态所有信息
     *
     * @param dynamicId
     *            String
     * @return Dynamic
     */
    public static Dynamic getDynamic(String dynamicId) {
        // Returns null when the base row is missing or any query throws. Otherwise each child part
        // is attached only if it was found, so the Dynamic keeps its own defaults for absent
        // parts.
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicDaoImpl dynamicDao = (DynamicDaoImpl) db.getDao(Dynamic.class);
            CommentDaoImpl commentDao = (CommentDaoImpl) db.getDao(Comment.class);
            ContentDaoImpl contentDao = (ContentDaoImpl) db.getDao(DynamicContent.class);
            DynamicStreamDaoImpl dynamicStreamDao = (DynamicStreamDaoImpl) db.getDao(Stream.class);
            ContentFileDaoImpl contentFileDao = (ContentFileDaoImpl) db.getDao(ContentFile.class);
            DynamicApproveDaoImpl dynamicApproveDao = (DynamicApproveDaoImpl) db
                    .getDao(DynamicApprove.class);
            DynamicLocationDaoImpl dynamicLocationDao = (DynamicLocationDaoImpl) db
                    .getDao(DynamicLocation.class);
            // 获取动态基本信息
            Dynamic dy = dynamicDao.getDataById(dynamicId);
            if (dy != null) {
                // 获取动态头部信息
                Stream dynamicStream = dynamicStreamDao.getByDynamicId(dynamicId);
                if (dynamicStream != null) {
                    dy.setStream(dynamicStream);
                }
                // 获取动态内容
                DynamicContent content = contentDao.getByDynamicId(dynamicId);
                if (content != null) {
                    // 获取动态内容关联文件
                    List<ContentFile> fileList = contentFileDao.getByDynamicId(dynamicId);
                    // An empty file list is not set, so content without files keeps whatever file
                    // list it was built with.
                    if (fileList != null && fileList.size() > 0) {
                        content.setFileList(fileList);
                    }
                    dy.setContent(content);
                }
                // 获取动态评论信息
                List<Comment> commentList = commentDao.getByDynamicId(dynamicId);
                if (commentList != null && commentList.size() > 0) {
                    for (Comment comment : commentList) {
                        // Comment content and files are read by the comment's id, matching how
                        // saveDynamic and addDynamicComment store them.
                        DynamicContent dynamicContent = contentDao.getByDynamicId(comment.getId());
                        if (dynamicContent != null) {
                            List<ContentFile> fileList = contentFileDao.getByDynamicId(comment
                                    .getId());
                            if (fileList != null && fileList.size() > 0) {
                                dynamicContent.setFileList(fileList);
                            }
                            comment.setContent(dynamicContent);
                        }
                    }
                    dy.setCommentList(commentList);
                }
                // 获取动态审批人
                List<DynamicApprove> approveList = dynamicApproveDao.getByDynamicId(dynamicId);
                if (approveList != null && approveList.size() > 0) {
                    // Approvers come back as Employee objects that hold only the stored user id,
                    // copied into both id and userId. Other Employee fields keep their defaults.
                    List<Employee> approvers = new ArrayList<Employee>();
                    for (DynamicApprove approve : approveList) {
                        Employee employee = new Employee();
                        employee.setId(approve.getUserId());
                        employee.setUserId(approve.getUserId());
                        approvers.add(employee);
                    }
                    dy.setApprovers(approvers);
                }
                // 获取动态地理位置信息
                DynamicLocation location = dynamicLocationDao.getByDynamicId(dynamicId);
                if (location != null) {
                    dy.setLocation(location);
                }
                // 表示此动态有关联的动态
                String repostDynamicId = dy.getRepostDynamicId();
                // Follows the repost link recursively, and each level is a full rebuild. The
                // recursion stops at a dynamic with an empty repost id or one that is not found; a
                // missing target leaves relDy as null.
                if (!TextUtils.isEmpty(repostDynamicId)) {
                    Dynamic reldy = getDynamic(repostDynamicId);
                    dy.setRelDy(reldy);
                }
                return dy;
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Writes only the type index row, not the dynamic or its children. A null dy throws inside the
     * try and is only logged.
     */
    public static void saveDynamicType(Dynamic dy, long dynamicType, boolean isSendFailed) {
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            DynamicType type = new DynamicType();
            type.setDynamicId(dy.getId());
            type.setDynamicType(dynamicType);
            type.setCreateDate(dy.getCreateDate());
            type.setSendFailed(isSendFailed);

            // 存入动态类型
            dynamicTypeDao.saveOrUpdateByType(type);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 更新动态类型
     *
     * @param dy
     * @param dynamicType
     */
    public static void updateDynamicType(Dynamic dy, long dynamicType, boolean isSendFailed) {
        // The favorited flag chooses the action. getFavorited() == 1 writes an index row for this
        // type; any other value removes the row for this dynamic id and type. The Dynamic row is
        // untouched in both cases.
        if (dy != null) {
            DBHelper db = DBHelper.getInstance();
            try {
                DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db
                        .getDao(DynamicType.class);
                if (dy.getFavorited() == 1) {
                    DynamicType type = new DynamicType();
                    type.setDynamicId(dy.getId());
                    type.setDynamicType(dynamicType);
                    type.setCreateDate(dy.getCreateDate());
                    type.setSendFailed(isSendFailed);
                    // 存入新的动态类型
                    dynamicTypeDao.saveOrUpdateByType(type);
                } else {
                    // 删除收藏类型
                    dynamicTypeDao.removeDynamicType(dy.getId(), dynamicType);
                }

            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
    }

    /**
     * 根据动态类型保存动态
     *
     * @param dy
     *            Dynamic
     * @param dynamicType
     *            动态类型
     * @param isSendFailed
     *            是否发送失败
     */
    public static void saveDynamicByType(Dynamic dy, long dynamicType, boolean isSendFailed,
            Long key) {
        // Same save without a listener, so nothing is notified when it finishes.
        saveDynamicByType(dy, dynamicType, isSendFailed, null, key);
    }

    /**
     * 根据动态类型保存动态
     *
     * @param dy
     *            Dynamic
     * @param dynamicType
     *            动态类型
     * @param isSendFailed
     *            是否发送失败
     */
    public static void saveDynamicByType(final Dynamic dy, final long dynamicType,
            boolean isSendFailed, IDbListener listener, Long key) {
        // The index row is written before saveDynamic. If that write throws, saveDynamic never
        // runs and the listener is never called, because only saveDynamic's finally block notifies
        // it.
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            DynamicType type = new DynamicType();
            type.setDynamicId(dy.getId());
            type.setDynamicType(dynamicType);
            type.setCreateDate(dy.getCreateDate());
            type.setSendFailed(isSendFailed);

            // 存入动态类型
            dynamicTypeDao.saveOrUpdateByType(type);

            saveDynamic(dy, listener, key);

        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * Same save without a listener.
     */
    public static void saveDynamicByUserId(Dynamic dy, Long userId, boolean isSendFailed, Long key) {
        saveDynamicByUserId(dy, userId, isSendFailed, null, key);
    }

    /**
     * 根据用户ID保存动态
     *
     * @param dy
     *            Dynamic
     * @param userId
     *            用户ID
     * @param isSendFailed
     *            是否发送失败
     */
    public static void saveDynamicByUserId(final Dynamic dy, Long userId, boolean isSendFailed,
            IDbListener listener, Long key) {
        // This index row carries the user id and no dynamic type. The user lookups rely on that,
        // so getAllDynamicByType will not return a dynamic saved only this way.
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            DynamicType type = new DynamicType();
            type.setDynamicId(dy.getId());
            type.setUserId(userId);
            type.setCreateDate(dy.getCreateDate());
            type.setSendFailed(isSendFailed);
            dynamicTypeDao.saveOrUpdateByUserId(type);

            saveDynamic(dy, listener, key);

        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 根据团队ID保存动态
     *
     * @param dy
     *            Dynamic
     * @param groupId
     *            团队ID
     */
    public static void saveDynamicByGroupId(Dynamic dy, String groupId, boolean isSendFailed,
            Long key, int mDynamicType) {
        saveDynamicByGroupId(dy, groupId, isSendFailed, null, key, mDynamicType);
    }

    /**
     * 根据团队ID保存动态
     *
     * @param dy
     *            Dynamic
     * @param groupId
     *            团队ID
     */
    public static void saveDynamicByGroupId(final Dynamic dy, String groupId, boolean isSendFailed,
            IDbListener listener, Long key, int mDynamicType) {
        // The group index row carries both the group id and the type, widened from int to Long,
        // before saveDynamic stores the data.
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            DynamicType type = new DynamicType();
            type.setDynamicId(dy.getId());
            type.setGroupId(groupId);
            type.setCreateDate(dy.getCreateDate());
            type.setSendFailed(isSendFailed);
            type.setDynamicType(Long.valueOf(mDynamicType));
            dynamicTypeDao.saveOrUpdateByGroupId(type);

            saveDynamic(dy, listener, key);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * Writes only the group index row, through saveOrUpdateByDynamicId with the group id. Only
     * SQLException is caught, so a runtime exception, such as from a null dy, reaches the caller.
     */
    public static void saveTypeByGroupId(Dynamic dy, String groupId, boolean isSendFailed,
            int mDynamicType) {
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicTypeDaoImpl dynamicTypeDao = (DynamicTypeDaoImpl) db.getDao(DynamicType.class);
            DynamicType type = new DynamicType();
            type.setDynamicId(dy.getId());
            type.setGroupId(groupId);
            type.setCreateDate(dy.getCreateDate());
            type.setSendFailed(isSendFailed);
            type.setDynamicType(Long.valueOf(mDynamicType));
            dynamicTypeDao.saveOrUpdateByDynamicId(type, groupId);
        } catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * A cached pool creates threads on demand and reuses idle ones. After shutdown the field still
     * holds the stopped pool, so later calls return it and any tasks submitted to it are rejected.
     */
    public static ExecutorService getExecutorService() {
        if (sExecutorService == null) {
            sExecutorService = Executors.newCachedThreadPool();
        }
        return sExecutorService;
    }

    /**
     * Does nothing if the pool was never created or is already shut down. Tasks already submitted
     * may finish, but no new ones are accepted.
     */
    public static void shutdown() {
        if (sExecutorService != null && !sExecutorService.isShutdown()) {
            sExecutorService.shutdown();
        }
    }

    /**
     * 保存动态
     *
     * @param dy
     *            Dynamic
     */
    public static synchronized void saveDynamic(final Dynamic dy, IDbListener listener, Long key) {
        // Synchronized on the class, so two saveDynamic calls never interleave their delete and
        // write phases. Other methods here that write the same tables are not synchronized with
        // it. The listener is called in finally with dy and key, whether or not the save
        // succeeded.
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicDaoImpl dynamicDao = (DynamicDaoImpl) db.getDao(Dynamic.class);
            CommentDaoImpl commentDao = (CommentDaoImpl) db.getDao(Comment.class);
            ContentDaoImpl contentDao = (ContentDaoImpl) db.getDao(DynamicContent.class);
            DynamicStreamDaoImpl dynamicStreamDao = (DynamicStreamDaoImpl) db.getDao(Stream.class);
            ContentFileDaoImpl contentFileDao = (ContentFileDaoImpl) db.getDao(ContentFile.class);
            DynamicApproveDaoImpl dynamicApproveDao = (DynamicApproveDaoImpl) db
                    .getDao(DynamicApprove.class);
            DynamicLocationDaoImpl dynamicLocationDao = (DynamicLocationDaoImpl) db
                    .getDao(DynamicLocation.class);

            // Child rows are deleted before the new ones are written, so parts dropped from dy,
            // such as a removed comment or approver, do not linger. The base row is overwritten by
            // saveOrUpdate rather than deleted.
            String dynamicId = dy.getId();
            // 删除动态头部信息
            dynamicStreamDao.deleteByDynamicId(dynamicId);
            // 删除动态内容
            contentDao.deleteByDynamicId(dynamicId);
            // 删除动态内容关联文件
            contentFileDao.deleteByDynamicId(dynamicId);
            // 删除动态评论信息
            commentDao.deleteByDynamicId(dynamicId);
            // 删除动态审批信息
            dynamicApproveDao.deleteByDynamicId(dynamicId);
            // 删除动态所在地址信息
            dynamicLocationDao.deleteByDynamicId(dynamicId);

            // 表示此动态有关联的动态
            Dynamic reldy = dy.getRelDy();
            // The repost target's id is set on dy before dy's row is written, which lets
            // getDynamic follow the link later. The target is stored only when isExit reports it
            // missing, so an existing target row is never overwritten here.
            if (reldy != null) {
                dy.setRepostDynamicId(reldy.getId());
                // 如果被转发的动态不存在，则存入此动态
                if (!dynamicDao.isExit(reldy)) {
                    saveRepostDynamic(reldy);
                }
            }
            // 存入动态基本信息
            dynamicDao.saveOrUpdate(dy);

            // 存入动态头部信息
            Stream dynamicStream = dy.getStream();
            if (dynamicStream != null) {
                dynamicStream.setDynamicId(dynamicId);
                dynamicStreamDao.saveOrUpdate(dynamicStream);
            }
            // 存入动态内容
            DynamicContent content = dy.getContent();
            if (content != null) {
                content.setDynamicId(dynamicId);
                contentDao.saveOrUpdate(content);
                // 存入动态内容关联文件
                List<ContentFile> fileList = content.getFileList();
                if (fileList != null) {
                    for (ContentFile file : fileList) {
                        if (file != null) {
                            file.setDynamicId(dynamicId);
                            // A file without an id gets a random 24-character one, so every stored
                            // file row has a key; files that already have an id keep it.
                            if (TextUtils.isEmpty(file.getId())) {
                                file.setId(StringUtils.getRandomString(24));
                            }
                            contentFileDao.saveOrUpdate(file);
                        }
                    }
                }
            }
            // 存入动态评论信息
            List<Comment> commentList = dy.getCommentList();
            if (commentList != null && commentList.size() > 0) {
                for (Comment comment : commentList) {
                    DynamicContent dynamicContent = comment.getContent();
                    if (dynamicContent != null) {
                        dynamicContent.setDynamicId(comment.getId());
                        // For each comment, the old content and files under its id are deleted
                        // before new ones are written, so an edited comment replaces its rows
                        // instead of adding to them.
                        contentDao.deleteByDynamicId(comment.getId());
                        // 存入动态评论内容信息
                        contentDao.saveOrUpdate(dynamicContent);

                        contentFileDao.deleteByDynamicId(comment.getId());
                        // 存入动态评论内容关联文件信息
                        List<ContentFile> fileList = dynamicContent.getFileList();
                        if (fileList != null && fileList.size() > 0) {
                            for (ContentFile file : fileList) {
                                if (file != null) {
                                    file.setDynamicId(comment.getId());
                                    contentFileDao.saveOrUpdate(file);
                                }
                            }
                        }
                    }
                    // The comment is linked to its parent dynamic id here, just before its row is
                    // saved. getDynamic depends on that link to list comments by dynamic id.
                    comment.setDynamicId(dynamicId);
                    commentDao.saveOrUpdate(comment);
                }

                dy.setCommentList(commentList);
            }
            // 存入动态审批人信息
            List<Employee> approveList = dy.getApprovers();
            if (approveList != null && approveList.size() > 0) {
                for (Employee approve : approveList) {
                    // Each approver becomes a DynamicApprove row holding only the dynamic id and
                    // the approver's user id. The old rows were deleted above, so the stored list
                    // matches dy's list.
                    DynamicApprove dynamicApprove = new DynamicApprove();
                    dynamicApprove.setDynamicId(dynamicId);
                    dynamicApprove.setUserId(approve.getUserId());

                    dynamicApproveDao.saveOrUpdate(dynamicApprove);
                }
            }
            // 存入动态地址信息
            DynamicLocation location = dy.getLocation();
            if (location != null) {
                location.setDynamicId(dynamicId);
                dynamicLocationDao.saveOrUpdate(location);
            }

        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        } finally {
            // Runs after success or after a logged failure, so the listener cannot tell which one
            // happened from this call.
            if (listener != null) {
                listener.onUpdate(dy, key);
            }
        }
    }

    /**
     * 保存被转发的动态
     *
     * @param dy
     *            Dynamic
     */
    private static void saveRepostDynamic(Dynamic dy) {
        // Like saveDynamic, but with no delete phase, no repost recursion and no id generation for
        // files. It runs only when the target row is absent. Its failures are logged here, so the
        // outer saveDynamic continues.
        DBHelper db = DBHelper.getInstance();
        try {
            DynamicDaoImpl dynamicDao = (DynamicDaoImpl) db.getDao(Dynamic.class);
            CommentDaoImpl commentDao = (CommentDaoImpl) db.getDao(Comment.class);
            ContentDaoImpl contentDao = (ContentDaoImpl) db.getDao(DynamicContent.class);
            DynamicStreamDaoImpl dynamicStreamDao = (DynamicStreamDaoImpl) db.getDao(Stream.class);
            ContentFileDaoImpl contentFileDao = (ContentFileDaoImpl) db.getDao(ContentFile.class);
            DynamicApproveDaoImpl dynamicApproveDao = (DynamicApproveDaoImpl) db
                    .getDao(DynamicApprove.class);
            DynamicLocationDaoImpl dynamicLocationDao = (DynamicLocationDaoImpl) db
                    .getDao(DynamicLocation.class);

            String dynamicId = dy.getId();

            // 存入动态基本信息
            dynamicDao.saveOrUpdate(dy);

            // 存入动态头部信息
            Stream dynamicStream = dy.getStream();
            if (dynamicStream != null) {
                dynamicStream.setDynamicId(dynamicId);
                dynamicStreamDao.saveOrUpdate(dynamicStream);
            }
            // 存入动态内容
            DynamicContent content = dy.getContent();
            if (content != null) {
                content.setDynamicId(dynamicId);
                contentDao.saveOrUpdate(content);

                List<ContentFile> fileList = content.getFileList();
                if (fileList != null && fileList.size() > 0) {
                    for (ContentFile file : fileList) {
                        if (file != null) {
                            file.setDynamicId(dynamicId);
                            contentFileDao.saveOrUpdate(file);
                        }
                    }
                }
            }
            // 存入动态评论信息
            List<Comment> commentList = dy.getCommentList();
            if (commentList != null && commentList.size() > 0) {
                for (Comment comment : commentList) {
                    DynamicContent dynamicContent = comment.getContent();
                    if (dynamicContent != null) {
                        dynamicContent.setDynamicId(comment.getId());
                        contentDao.saveOrUpdate(dynamicContent);

                        List<ContentFile> fileList = dynamicContent.getFileList();
                        if (fileList != null && fileList.size() > 0) {
                            for (ContentFile file : fileList) {
                                if (file != null) {
                                    file.setDynamicId(comment.getId());
                                    contentFileDao.saveOrUpdate(file);
                                }
                            }
                        }
                    }
                    comment.setDynamicId(dynamicId);
                    commentDao.saveOrUpdate(comment);
                }

                dy.setCommentList(commentList);
            }
            // 存入动态审批人信息
            List<Employee> approveList = dy.getApprovers();
            if (approveList != null && approveList.size() > 0) {
                for (Employee approve : approveList) {
                    DynamicApprove dynamicApprove = new DynamicApprove();
                    dynamicApprove.setDynamicId(dynamicId);
                    dynamicApprove.setUserId(approve.getUserId());

                    dynamicApproveDao.saveOrUpdate(dynamicApprove);
                }
            }
            // 存入动态地址信息
            DynamicLocation location = dy.getLocation();
            if (location != null) {
                location.setDynamicId(dynamicId);
                dynamicLocationDao.saveOrUpdate(location);
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 存入动态审批
     *
     * @param dynamicApprove
     */
    public static void saveDynaicApprove(DynamicApprove dynamicApprove) {
        // Stores one approver row through saveData rather than saveOrUpdate.
        try {
            DBHelper db = DBHelper.getInstance();
            DynamicApproveDaoImpl dao = (DynamicApproveDaoImpl) db.getDao(DynamicApprove.class);
            dao.saveData(dynamicApprove);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 删除动态审批
     *
     * @param userId
     * @param dynamicId
     */
    public static void deleteDynaicApprove(long userId, String dynamicId) {
        // Removes the approver row that matches both the user id and the dynamic id.
        try {
            DBHelper db = DBHelper.getInstance();
            DynamicApproveDaoImpl dao = (DynamicApproveDaoImpl) db.getDao(DynamicApprove.class);
            dao.deleteByUserId(userId, dynamicId);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * True only for 18, 19, 20, 25, 26 and 27. getLocalDynamics sends 18, 19, 20 and 27 to the
     * group lookup, while 25 and 26 fall to its default type lookup.
     */
    public static boolean isRecordType(int mDynamicType) {
        boolean isRecordType = false;
        if (mDynamicType == 18
                || mDynamicType == 19
                || mDynamicType == 20
                || mDynamicType == 25
                || mDynamicType == 26
                || mDynamicType == 27) {
            isRecordType = true;
        }
        return isRecordType;
    }

    /**
     * Keeps dynamics whose send-failed value is 1 or 2. For example, values [0, 1, 2, 3] keep the
     * second and third.
     */
    public static List<Dynamic> getFailedDynamics(int mDynamicType, String relDynamic, Long id) {
        List<Dynamic> failedDynamics = new ArrayList<Dynamic>();
        List<Dynamic> dynamics = getLocalDynamics(mDynamicType, relDynamic, id);
        if (dynamics != null && dynamics.size() > 0) {
            for (Dynamic d : dynamics) {
                // 发送失败的动态
                if (d.getIsSendFailed() == 1
                        || d.getIsSendFailed() == 2) {
                    failedDynamics.add(d);
                }
            }
        }
        return failedDynamics;
    }

    /**
     * Chooses a local query from the screen type. 8 treats id as a type value. 18, 19, 20 and 27
     * use id as a group id string, so 42L becomes "42". 17 uses id as a user id. 16 loads only the
     * single dynamic named by relDynamic. Any other value is used directly as the type.
     */
    public static List<Dynamic> getLocalDynamics(int mDynamicType, String relDynamic, Long id) {
        List<Dynamic> dynamics = new ArrayList<Dynamic>();
        switch (mDynamicType) {
        case 8:
            // A null id returns the empty list without querying.
            if (id != null) {
                dynamics = getAllDynamicByType(id);
            }
            break;
        case 18:// 客户相关动态
        case 19:// 客户联系人关注动态
        case 20:// 联系记录相关动态
        case 27:// 营销活动相关动态
            if (id != null) {
                dynamics = getAllDynamicByGroupId(String.valueOf(id));
            }
            break;
        case 17: // 用户页面动态
            if (id != null) {
                dynamics = getAllDynamicByUserId(id);
            }
            break;
        case 16:{ // 获取指定动态
            Dynamic mDynamic = getDynamic(relDynamic);
            if (mDynamic != null) {
                dynamics.add(mDynamic);
            }
            break;
        }
        default:
            // Here the screen type itself is the stored type value. For example, 25 runs
            // getAllDynamicByType(25).
            dynamics = getAllDynamicByType(mDynamicType);
            break;
        }
        return dynamics;
    }

    /**
     * 动态信息获取数据id
     *
     * @return 加载数据所用的 action 字符串资源 id
     */
    public synchronized static int getLoadDataAction(int action) {
        // Any action without a case below, such as 1, 12 or 14, gets this default resource id. The
        // switch only reads its argument.
        int mLoadDataActionId = R.string.action_feed_find;
        switch (action) {
        case 0: // 动态页面
        case 9:
        case 11:
            mLoadDataActionId = R.string.action_feed_findAttention;
            break;
        case 2: // 动态评论中的消息
            mLoadDataActionId = R.string.action_feed_findRefMes;
            break;
        case 3: // 评论中和我相关
        case 4:
            mLoadDataActionId = R.string.action_feed_findMyReply;
            break;
        case 5: // 审批页面
        case 6:
            mLoadDataActionId = R.string.action_feed_findMyApproved;
            break;
        case 7:
            mLoadDataActionId = R.string.action_feed_findIntrestDy;
            break;
        case 8:
            mLoadDataActionId = R.string.action_feed_findByTopic;
            break;
        case 10: // 用户动态
        case 17:
            mLoadDataActionId = R.string.action_feed_findDynamicByUserId;
            break;
        case 13:
        case 16: // 获取指定动态
            mLoadDataActionId = R.string.action_feed_findDyByIds;
            break;
        case 18:
            mLoadDataActionId = R.string.action_getCustomer;
            break;
        case 19:// 客户联系人关注动态
            mLoadDataActionId = R.string.action_contact_loadFeeds;
            break;
        case 20:// 联系记录相关动态
            mLoadDataActionId = R.string.action_trail_loadFeeds;
            break;
        case 24:
            mLoadDataActionId = R.string.action_get_moblie_page_info;
            break;
        case 25: // 商机相关动态
            mLoadDataActionId = R.string.action_oppo_loadFeeds;
            break;
        case 26: // 合同相关动态
            mLoadDataActionId = R.string.action_contract_loadFeeds;
            break;
        case 27: // 营销活动相关动态
            mLoadDataActionId = R.string.action_market_act_loadFeeds;
            break;
        default:
            break;
        }
        return mLoadDataActionId;
    }

}
