// Stand-in for the NetEase IM SDK: login and logout of the one IM account of this process (see NIMClient).
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;

public interface AuthService {
    InvocationFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
