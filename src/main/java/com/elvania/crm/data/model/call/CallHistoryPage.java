/*
 * A serializable holder for one page of call records. It holds the records, the current page
 * number in curpage, a curEnd position, and a hasNext flag that tells the caller whether another
 * page follows.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * A page of call records as the server answers it.
 */
public class CallHistoryPage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * curEnd is a plain int, and nothing here ties it to curpage or to the size of resultList.
     */
    private int curEnd;

    private java.util.List<CallRecordDetail> resultList;

    private boolean hasNext;

    private int curpage;

    public int getCurEnd() {
        return curEnd;
    }

    public void setCurEnd(int curEnd) {
        this.curEnd = curEnd;
    }

    public java.util.List<CallRecordDetail> getResultList() {
        return resultList;
    }

    public void setResultList(java.util.List<CallRecordDetail> resultList) {
        this.resultList = resultList;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public int getCurpage() {
        return curpage;
    }

    public void setCurpage(int curpage) {
        this.curpage = curpage;
    }

}
