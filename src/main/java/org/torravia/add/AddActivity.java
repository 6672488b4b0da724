/*
 * Hosts the three-page add screen: a ViewPager2 filled by AddPagerAdapter, with tab titles taken
 * from the same adapter, opening on the page given by the optional TAB_INDEX extra.
 */
package org.torravia.add;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.poppytoons.demo.R;

public class AddActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without extras the pager opens on page 0, and an extras bundle lacking the key also
        // yields 0 from getInt.
        int startTabIndex = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            startTabIndex = extras.getInt("TAB_INDEX");

        setContentView(R.layout.add);

        AddPagerAdapter pagerAdapter = new AddPagerAdapter(this);
        ViewPager2 viewPager = findViewById(R.id.add_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startTabIndex);
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabs = findViewById(R.id.add_tabs);
        new TabLayoutMediator(tabs, viewPager, (tab, position) -> tab.setText(pagerAdapter.getPageTitle(position))).attach();

    }

}
