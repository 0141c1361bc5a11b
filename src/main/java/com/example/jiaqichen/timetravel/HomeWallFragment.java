/*
 * Builds the home wall screen: a ViewPager whose pages come from HomePagerAdapter, and a button
 * that opens PostDiary. onResume and onPause bracket the "HomeWall" page with MobclickAgent start
 * and end calls, so each visible stretch of the fragment counts as one page view.
 */
package com.example.jiaqichen.timetravel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

public class HomeWallFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_wall, container, false);
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        // The child fragment manager makes the page fragments children of this fragment, so they
        // are found through getChildFragmentManager, as the list tests do.
        pager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        v.findViewById(R.id.newDiary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), PostDiary.class);
                startActivity(i);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HomeWall");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HomeWall");
    }
}
