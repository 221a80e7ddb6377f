/*
 * Lets a presenter switch a screen between loading, empty, error and content states, and reach its
 * Context, through one interface.
 */
package com.elvania.crm.mvp.common;

import android.content.Context;

/**
 * Common view contract of the marketing screens: the loading states a presenter switches between,
 * and the context it works in.
 */
public interface CommView {

    void loading();

    void loadNotData();

    void loadError();

    void loadContent();

    Context getContext();
}
