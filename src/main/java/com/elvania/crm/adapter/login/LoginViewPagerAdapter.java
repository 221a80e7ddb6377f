/*
 * Pages come from a list shared with the screen, and firstOrder is a copy taken at construction.
 * An item id is therefore the index a fragment had at the start and stays fixed wherever the
 * fragment later moves. FragmentPagerAdapter uses that id to find an already created fragment, and
 * getItemPosition tells the pager each fragment's current index.
 */
package com.elvania.crm.adapter.login;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvania.crm.fragment.login.BaseLoginFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the login screen (welcome, login, register, experience, password reget and reset). The
 * screen reorders the shared list to move a page next to the current one; each fragment keeps the
 * id of its first position, so the pager follows a fragment to its new place after
 * notifyDataSetChanged instead of showing the one that sat there before.
 */
public class LoginViewPagerAdapter extends FragmentPagerAdapter {

    private List<BaseLoginFragment> fragments;

    private List<BaseLoginFragment> firstOrder;

    public LoginViewPagerAdapter(Context context, FragmentManager fm, List<BaseLoginFragment> fragments) {
        super(fm);
        this.fragments = fragments;
        // This is a copy, so later reordering of the shared list leaves these indexes unchanged.
        this.firstOrder = new ArrayList<BaseLoginFragment>(fragments);
    }

    @Override
    public BaseLoginFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        BaseLoginFragment fragment = fragments.get(position);
        int id = firstOrder.indexOf(fragment);
        // A fragment added to the shared list after construction is appended here once and gets
        // the next unused id. With six first pages, a new one gets id 6 and keeps it.
        if (id < 0) {
            firstOrder.add(fragment);
            id = firstOrder.size() - 1;
        }
        return id;
    }

    @Override
    public int getItemPosition(Object object) {
        int position = fragments.indexOf(object);
        // A fragment no longer in the list gets POSITION_NONE so the pager drops its page.
        // Otherwise its current index lets the pager move the existing page.
        return position < 0 ? POSITION_NONE : position;
    }
}
