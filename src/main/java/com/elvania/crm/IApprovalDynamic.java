/*
 * Callbacks that show a comment bar for an approval opinion and remove a dynamic comment.
 */
package com.elvania.crm;

import com.elvania.crm.data.model.approval.ApproveOpinion;
import com.elvania.crm.data.model.dynamic.Comment;

public interface IApprovalDynamic {
    void showCommentBar(ApproveOpinion approval);

    void removeDynamicComment(Comment comment);
}
