/*
 * Supplies the two trip pages of a pager: position 0 is past trips, and any other position is
 * upcoming trips.
 */
package com.elsarix.gidicab_rider.views.YourTrips;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.PastFragment;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.UpcomingFragment;

/**
 * Two fixed pages, in the order of the tab headings: past trips first, upcoming second.
 */
public class TripsPagerAdapter extends FragmentStatePagerAdapter {

    public TripsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        // The pager asks getItem only for positions below this count.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment on each call; the state adapter calls this only when it holds no
        // fragment for the position.
        if (position == 0) {
            return new PastFragment();
        } else {
            return new UpcomingFragment();
        }
    }
}
