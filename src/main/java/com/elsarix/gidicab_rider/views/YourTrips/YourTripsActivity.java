/*
 * Shows a two-tab screen, with a tab strip above a swipeable pager whose pages come from
 * TripsPagerAdapter. The tabs use custom views in the app font, titled from the past and upcoming
 * strings. Listeners in both directions keep the pager and the tab strip in step: swiping selects
 * the matching tab, and selecting a tab moves the pager. A close icon finishes the screen.
 */
package com.elsarix.gidicab_rider.views.YourTrips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

public class YourTripsActivity extends CoreActivity {

    private ViewPager fragmentPager;
    private TabLayout tabLayout;
    private String[] tabHeadings;
    private AppCompatImageView closeIV;
    private TripsPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_trips);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The title is blanked so the toolbar shows only the layout's own heading, whose font is
        // set at the end of initViews.
        getSupportActionBar().setTitle("");
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The loop in setTabLayout is fixed at two, so the heading count and that loop must change
        // together.
        tabHeadings = new String[2];
        tabHeadings[0] = getString(R.string.past);
        tabHeadings[1] = getString(R.string.upcomming);
        tabLayout = findViewById(R.id.tabLayout);
        closeIV = findViewById(R.id.closeIV);
        fragmentPager = findViewById(R.id.fragmentPager);
        adapter = new TripsPagerAdapter(getSupportFragmentManager());
        // Tabs are added in index order before the pager is wired, so tab i matches page i.
        setTabLayout();
        fragmentPager.setAdapter(adapter);
        // Swipes update the selected tab; the tab listener below does the reverse.
        fragmentPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                fragmentPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.headingTV)).setTypeface(MyApplication.openSansRegular);
    }

    private void setTabLayout() {
        for (int i = 0; i < 2; i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_your_trips_custom_tab_view, tabLayout, false);
            // The view id is the tab index, 0 or 1.
            view.setId(i);
            TextView textView = view.findViewById(R.id.tabText);
            textView.setTypeface(MyApplication.openSansRegular);
            textView.setText(tabHeadings[i]);
            TabLayout.Tab tab = tabLayout.newTab().setCustomView(view);
            // Adding the tab gives the custom view its parent. Only after that can the next line
            // clear the parent's padding so the custom layout fills the tab, and that line casts
            // the parent to LinearLayout.
            tabLayout.addTab(tab);
            ((LinearLayout) tab.getCustomView().getParent()).setPadding(0, 0, 0, 0);
        }
        tabLayout.getTabAt(0).isSelected();
        // 5 dp is passed through Utilities.convertDpToPixel, and its float result is truncated to
        // an int for the indicator height.
        tabLayout.setSelectedTabIndicatorHeight((int) Utilities.convertDpToPixel(5.0F, context));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.blue_color));
    }
}
