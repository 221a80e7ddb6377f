// Stand-in for the NetEase IM SDK: the attachment of a custom or notification message; toJson gives what goes over the wire.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
    String toJson(boolean send);
}
