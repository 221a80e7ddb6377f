/*
 * Groups an approval's progress: processName, the exectorNode being worked on and the items list
 * of FlowNode entries. exectorNode is held apart from items, and nothing here ensures it is also
 * one of the list's elements.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 审批进度：流程名、当前处理节点和全部节点
 */
public class ApprovalState implements Serializable {

    private static final long serialVersionUID = 1L;

    private String processName;
    private FlowNode exectorNode;
    private ArrayList<FlowNode> items;

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public FlowNode getExectorNode() {
        return exectorNode;
    }

    public void setExectorNode(FlowNode exectorNode) {
        this.exectorNode = exectorNode;
    }

    public ArrayList<FlowNode> getItems() {
        return items;
    }

    public void setItems(ArrayList<FlowNode> items) {
        this.items = items;
    }
}
