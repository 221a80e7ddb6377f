/*
 * Maps the numeric codes of approval states, list tabs, operations, flow node states and approval
 * standards to enum constants, most of them paired with a display text. Lookups are linear
 * searches over values(). ApproveDocumentStateEnum.valueOf returns a constant and falls back to
 * OTHER, while each getDescriptionByValue returns the text and falls back to an empty string.
 * Matching uses only the numbers, so changing one breaks the lookup for codes already in use.
 */
package com.elvania.crm.data.constant;

/**
 * The states and kinds of approval documents, flow nodes and operations, as the server numbers them.
 */
public final class ApprovalConstant {

    private ApprovalConstant() {
    }

    /**
     * The state of an approval document.
     */
    public enum ApproveDocumentStateEnum {
        /**
         * OTHER holds 0 and also answers valueOf for any number without a state.
         */
        OTHER(0, "未知"),
        WAIT(1, "待审批"),
        PASS(2, "审批通过"),
        VETO(3, "驳回"),
        MODIFY(4, "待修改"),
        PASS_NOT_HANDLED(5, "通过待办理"),
        HANDLING(6, "办理中"),
        HANDLED(7, "已办理"),
        FINISH(8, "已完成");

        private final int value;
        private final String description;

        ApproveDocumentStateEnum(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The state of the given number; OTHER for a number no state has.
         */
        public static ApproveDocumentStateEnum valueOf(int value) {
            // values() returns a new array on every call, so each lookup copies all nine
            // constants.
            for (ApproveDocumentStateEnum state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return OTHER;
        }
    }

    /**
     * The tabs of the user's approval lists: to approve, approved, to handle ... and the user's own
     * applications by state.
     */
    public enum MyDocumentClassifyEnum {
        /**
         * Numbering starts at 1, and no lookup by number is defined, so the number is read only
         * through getValue.
         */
        NOT_APPROVE(1),
        APPROVED(2),
        NOT_HANDLE(3),
        HANDLING(4),
        FINISH(5),
        APPLY_WAIT(6),
        APPLY_FINISH(7),
        APPLY_VETO(8),
        APPLY_AGENT(9);

        private final int value;

        MyDocumentClassifyEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * What a user may do with a document: each is a button of the detail screen.
     */
    public enum OperateStatusEnum {
        PASS(1, "通过"),
        VETO(2, "驳回"),
        TURN(3, "转交"),
        BACK(4, "退回"),
        MODIFY(5, "修改"),
        /**
         * These are separate constants from the document states of the same names, although their
         * numbers, 6 and 7, match.
         */
        HANDLING(6, "办理中"),
        HANDLED(7, "已办理"),
        CONFIRM(8, "确认");

        private final int value;
        private final String description;

        OperateStatusEnum(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * The state of a node of the approval flow.
     */
    public enum FlowNodeStateEnum {
        /**
         * Unlike the document state, 0 here is a real state rather than a fallback.
         */
        NOT_STARTED(0, "未开始"),
        APPROVING(1, "审批中"),
        PASSED(2, "已通过"),
        VETOED(3, "已驳回"),
        BACKED(4, "已退回");

        private final int value;
        private final String description;

        FlowNodeStateEnum(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown number gives "" rather than null, so callers need no null check. 4 gives the
         * backed text, 5 gives "".
         */
        public static String getDescriptionByValue(int value) {
            for (FlowNodeStateEnum state : values()) {
                if (state.value == value) {
                    return state.description;
                }
            }
            return "";
        }
    }

    /**
     * When a node with several approvers passes: when any one of them passes it, or all of them.
     */
    public enum ApproveStandardEnum {
        /**
         * Only 1 and 2 are defined. Any other number makes getDescriptionByValue return "".
         */
        ANY_ONE(1, "任意一人通过"),
        ALL(2, "全部人员通过");

        private final int value;
        private final String description;

        ApproveStandardEnum(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the two constants by number, the same way FlowNodeStateEnum does, and falls
         * back to "".
         */
        public static String getDescriptionByValue(int value) {
            for (ApproveStandardEnum standard : values()) {
                if (standard.value == value) {
                    return standard.description;
                }
            }
            return "";
        }
    }
}
