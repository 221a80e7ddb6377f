// Stand-in for the NetEase IM SDK: turns the wire JSON of a custom message back into its attachment (registered by the app).
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachmentParser extends Serializable {
    MsgAttachment parse(String attach);
}
