/*
 * Gives the intro pager three pages, each a new IntroPageFragment built for its index. The count
 * of 3 must match the lengths of the arrays in IntroPageFragment.
 */
package com.ellalor.file.activities.main.intro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class IntroPagerAdapter extends FragmentStatePagerAdapter {
    public IntroPagerAdapter(FragmentManager fm) {
        super(fm);
	}
     
    @Override
    public Fragment getItem(int position) {
        return IntroPageFragment.newInstance(position);
	}

    @Override
    public int getCount() {
        return 3;
    }
}
