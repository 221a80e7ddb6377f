// Stand-in for the NetEase IM SDK: an observer that the stand-in's services call back with each event.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {
    void onEvent(T event);
}
