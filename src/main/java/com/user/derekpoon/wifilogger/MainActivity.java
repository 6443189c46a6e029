/*
 * Sets up a pager with two pages, each an ArrayFragment numbered from 1, and creates it once from
 * the activity's layout in onCreate.
 */
package com.user.derekpoon.wifilogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: a pager of page 1, live status and service controls, and page 2, the log.
 */
public class MainActivity extends AppCompatActivity
{
    private static final int PAGE_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                // Pager positions start at 0 while the fragment numbers start at 1, so position 0
                // gives ArrayFragment.newInstance(1) and position 1 gives newInstance(2).
                return ArrayFragment.newInstance(position + 1);
            }

            @Override
            public int getCount()
            {
                return PAGE_COUNT;
            }
        });
    }
}
