/*
 * Declares a per-name call limiter: callers register a name with a threshold, ask invoke before
 * each call, and unregister the name when done.
 */
package com.meizu.platform.base;

/**
 * Limits how often named calls may run: a name is registered with a threshold, and invoke tells
 * whether one more call of it is allowed now.
 */
public interface Interceptor {
    public boolean invoke(String name);

    public void register(String name, int threshold);

    public boolean registered(String name);

    public void unregister(String name);
}
