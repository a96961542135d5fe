/*
 * Feeds three home pages to a ViewPager, building each page fragment from its position and titling
 * them "Page 1" to "Page 3".
 */
package com.garberen.homeFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class HomeFragmentPagerAdatper extends FragmentPagerAdapter {
    public HomeFragmentPagerAdatper(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        HomeFragmentPageFragment fragment = HomeFragmentPageFragment.newInstance(i);
        // The new bundle replaces the one newInstance already set, with the same page index, so
        // the result is unchanged.
        Bundle args = new Bundle();
        args.putInt(HomeFragmentPageFragment.ARG_PAGE, i);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // the number of pages to show
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions are zero-based, so position 0 is titled "Page 1".
        return "Page " + (position + 1);
    }
}
