// Stand-in for the NetEase IM SDK: the team fields that can be set at creation or updated.
package com.netease.nimlib.sdk.team.constant;

public enum TeamFieldEnum {
    Name, Introduce, Announcement, Extension, VerifyType, ICON
}
