/*
 * Callbacks that show a comment bar for a task comment or remove it.
 */
package com.elvania.crm;

import com.elvania.crm.data.model.task.TaskComment;

public interface ITaskDynamic {
    void showCommentBar(TaskComment taskComment);

    void removeDynamic(TaskComment taskComment);
}
