// Stand-in for the NetEase IM SDK: whether a message was sent from this account (Out) or received (In).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgDirectionEnum {
    Out, In
}
