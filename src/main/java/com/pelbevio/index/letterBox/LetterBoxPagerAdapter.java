/*
 * Supplies one LetterListFragment per tab title and turns each title into a numeric letter status
 * through a fixed title-to-status map. The fragment gets that status when getItem creates it, and
 * again each time instantiateItem hands it out. Because getItemPosition returns POSITION_NONE,
 * setTitles followed by notifyDataSetChanged makes the pager drop and re-instantiate every page,
 * so each page picks up the status for the title now at its position.
 */
package com.pelbevio.index.letterBox;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class LetterBoxPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private String[] titles;
    /**
     * Maps tab title to status code; a title not among the five keys yields null, and unboxing
     * that to int in getItem or instantiateItem throws.
     */
    private Map statusMap;
    private LetterBoxActivity activity;

    public LetterBoxPagerAdapter(FragmentManager fm, Context context, String[] data) {
        super(fm);
        if (context instanceof LetterBoxActivity) {
            this.activity = (LetterBoxActivity) context;
        }
        fragmentManager = fm;
        titles = data;
        statusMap = new HashMap();
        initStatusMap();
    }

    private void initStatusMap() {
        statusMap.put("全部", 4);
        statusMap.put("已读", 1);
        statusMap.put("未读", 0);
        statusMap.put("发件箱", 3);
        statusMap.put("草稿箱", 2);
    }

    public void setTitles(String[] data) {
        titles = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; // 不缓存之前的Fragment
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LetterListFragment letterListFragment = (LetterListFragment) super.instantiateItem(container, position);

        // The base class can return a fragment the manager already holds for this position;
        // showing it and setting the status again brings a reused fragment in line with the
        // current title.
        fragmentManager.beginTransaction().show(letterListFragment).commit();

        letterListFragment.setCurrentStatus((Integer) statusMap.get(getPageTitle(position)));
        return letterListFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Only reached when the manager has no fragment for this position yet.
        return new LetterListFragment((Integer) statusMap.get(getPageTitle(position)));
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
