/*
 * Feeds three swipeable pages to a ViewPager: the intro page at position 0, the own-diary list at
 * 1 and the received-diary list at 2.
 */
package com.example.jiaqichen.timetravel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.ImageView;

public class HomePagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 3;
    ImageView newDiary = null;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int page) {
        Fragment fragment;
        if (page == 0) {
            fragment = new IntroPageFragment();
        } else if (page == 2) {
            fragment = new OtherDiaryListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("page", page);
            fragment.setArguments(bundle);
        } else {
            fragment = new MyDiaryListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("page", page);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
