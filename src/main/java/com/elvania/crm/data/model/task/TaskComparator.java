/*
 * Orders tasks by their createdDate strings, in the direction picked at construction.
 */
package com.elvania.crm.data.model.task;

import java.util.Comparator;

/**
 * Description : 任务排序
 */
public class TaskComparator implements Comparator<ScheduleTask> {
    // true: ascending by created date; false: descending
    private boolean order;

    public TaskComparator(boolean order){
        this.order = order;
    }

    @Override
    public int compare(ScheduleTask obj1, ScheduleTask obj2) {
        int flag = 0;
        String date1 = obj1.getCreatedDate();
        String date2 = obj2.getCreatedDate();
        // Dates are compared as strings, so a null on either side or equal strings give 0.
        // Example: "b" against "a" compares above 0, which gives 1 when order is true and -1 when
        // it is false.
        if (date1 != null && date2 != null) {
            if (date1.compareTo(date2) > 0)
                flag = order ? 1 : -1;
            else if (date1.compareTo(date2) < 0)
                flag = order ? -1 : 1;
        }

        return flag;
    }

}
