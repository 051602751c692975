/*
 * Supplies a ViewPager's pages from two parallel lists, where the class and the arguments at the
 * same index describe one page. addTab appends to both and tells the pager the count changed;
 * getItem builds the fragment with Fragment.instantiate when the pager needs that position.
 */
package com.brisalia.crit.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager, each a fragment made from its class and arguments.
 */
public class TabsAdapter extends FragmentPagerAdapter {

    private final FragmentActivity activity;
    private final List<Class<?>> classes = new ArrayList<>();
    /**
     * Kept index-aligned with classes; a null Bundle leaves the fragment without arguments.
     */
    private final List<Bundle> args = new ArrayList<>();

    public TabsAdapter(FragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    public void addTab(Class<?> cls, Bundle arguments) {
        classes.add(cls);
        args.add(arguments);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
        // position yet, so each page is built once and then reused.
        return Fragment.instantiate(activity, classes.get(position).getName(), args.get(position));
    }

    @Override
    public int getCount() {
        return classes.size();
    }
}
