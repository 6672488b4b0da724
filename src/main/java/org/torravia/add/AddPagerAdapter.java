/*
 * Supplies the add screen's pages: positions 0 and 1 each get a subscription fragment told its own
 * position, position 2 gets the user-image fragment, and the page count and tab titles both come
 * from one title table.
 */
package org.torravia.add;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.poppytoons.demo.R;

import timber.log.Timber;

public class AddPagerAdapter extends FragmentStateAdapter
{
    private static final int[] TAB_TITLES = new int[]{
            R.string.add_tab_1,
            R.string.add_tab_2,
            R.string.add_tab_3,
    };

    private final Context context;

    public AddPagerAdapter(FragmentActivity fragmentActivity)
    {
        super(fragmentActivity);
        context = fragmentActivity;
    }

    @Override
    public Fragment createFragment(int position)
    {
        Timber.d("Tab position: %d", position);

        switch (position)
        {
            case 0:
            case 1:
                // The position doubles as the tab index that picks the animations or backgrounds
                // directory.
                return AddSubscriptionFragment.newInstance(position);
            case 2:
                return AddUserFragment.newInstance();
        }
        return null;
    }

    public CharSequence getPageTitle(int position)
    {
        // Position must be within 0..2; any other index throws ArrayIndexOutOfBoundsException.
        return context.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getItemCount()
    {
        return TAB_TITLES.length;
    }
}
