/*
 * Keeps a pager's fragments and their tab titles in two parallel lists indexed by page position.
 * Each added fragment gets its page position, its title and the current label filter written into
 * its arguments bundle. setLabelFilter writes the new filter into the arguments of every fragment
 * already added.
 */
package com.daltano.wdm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private String labelFilter;

    public FragmentTabAdapter(FragmentManager fm, String labelFilter)
    {
        super(fm);
        this.labelFilter = labelFilter;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }

    public void addFragment(Fragment fragment, String title)
    {
        // The fragment must already have an arguments bundle. The position is the list size before
        // adding, so the first fragment gets 0 and the second gets 1.
        fragment.getArguments().putInt("position", fragments.size());
        fragment.getArguments().putString("title", title);
        fragment.getArguments().putString("label_filter", labelFilter);
        fragments.add(fragment);
        titles.add(title);
    }

    public void setLabelFilter(String labelFilter)
    {
        this.labelFilter = labelFilter;
        for(Fragment f : fragments) f.getArguments().putString("label_filter", labelFilter);
    }

}
