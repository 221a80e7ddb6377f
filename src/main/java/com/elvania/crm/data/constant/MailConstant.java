/*
 * Maps the mail server's numeric folder ids, operation names and colour-flag numbers to enums and
 * back. The numeric lookups never throw: an unknown number maps to a default constant, so callers
 * cannot tell an unknown value apart from that default.
 */
package com.elvania.crm.data.constant;

/**
 * Mail folders, send operations and flags, as the mail server numbers and names them.
 */
public final class MailConstant {

    private MailConstant() {
    }

    /**
     * The folders of a mail account.
     */
    public enum MailFolder {
        /**
         * Numbers must stay unique, because valueOf(long) returns the first constant whose number
         * matches.
         */
        INBOX(1L),
        DRAFTS(2L),
        SENTBOX(3L),
        DELBOX(4L),
        SPAMBOX(5L),
        OUTBOX(6L),
        REDFLAG(7L);

        /**
         * Folder id as the server numbers it; getValue hands it out for requests.
         */
        private final long value;

        MailFolder(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        /**
         * The folder of the given number; INBOX for a number no folder has.
         */
        public static MailFolder valueOf(long value) {
            for (MailFolder folder : values()) {
                if (folder.value == value) {
                    return folder;
                }
            }
            return INBOX;
        }
    }

    /**
     * What the mail editor does with a mail; the value is sent to the server as "operation".
     */
    public enum MailSendOperation {
        /**
         * getValue hands out these strings rather than the constant names, so a constant can be
         * renamed without changing what is sent.
         */
        MAIL_OPERATION_SEND("send"),
        MAIL_OPERATION_SAVE_DRAFT("saveDraft"),
        MAIL_OPERATION_EDIT("edit"),
        MAIL_OPERATION_REPLY("reply"),
        MAIL_OPERATION_REPLY_ALL("replyAll"),
        MAIL_OPERATION_FORWORD("forward"),
        MAIL_OPERATION_REEDIT_SEND("reeditSend"),
        MAIL_OPERATION_RESEND("resend");

        private final String value;

        MailSendOperation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The colour flag of a mail.
     */
    public enum EmailFlag {
        /**
         * NONE (0) is also the fallback of valueOf(int), so any number outside 0 to 9 reads as
         * unflagged.
         */
        NONE(0),
        RED(1),
        ORANGE(2),
        YELLOW(3),
        GREEN(4),
        BLUE(5),
        PURPLE(6),
        GRAY(7),
        PINK(8),
        CYAN(9);

        private final int value;

        EmailFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The flag of the given number; NONE for a number no flag has.
         */
        public static EmailFlag valueOf(int value) {
            // 4 gives GREEN; -1 or 10 gives NONE.
            for (EmailFlag flag : values()) {
                if (flag.value == value) {
                    return flag;
                }
            }
            return NONE;
        }
    }
}
