/*
 * Any implementer exposes its comment list and a separately reported comment count.
 */
package com.elvania.crm.data.model.dynamic;

import java.util.List;

/**
 * 定义包含评论列表的数据格式
 */
public interface IComments {

    List<Comment> getCommentList();

    int getCommentCount();
}
