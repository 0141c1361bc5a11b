/*
 * Shows the static intro_page layout and reports each period it is visible to MobclickAgent
 * analytics under the page name IntroPage.
 */
package com.example.jiaqichen.timetravel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

public class IntroPageFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_page, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause, so the name must match in both for the time on the page
        // to be recorded.
        MobclickAgent.onPageStart("IntroPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("IntroPage");
    }
}
