/*
 * Supplies the two pages of a past trip's detail screen: position 0 is a help page built from the
 * trip id and every other position a receipt page built from the full trip object.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.Help.HelpFragment;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.recipt.ReciptFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PastPagerAdapter extends FragmentStatePagerAdapter {
    private String tripId="";
    private JSONObject detailsObject;

    public PastPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

    }


    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return HelpFragment.newInstance(tripId);
        } else {
            return ReciptFragment.newInstance(detailsObject);
        }
    }

    /**
     * Must be called before the pager creates its pages, or they get an empty id and a null
     * object; it returns this so it can be chained onto the constructor, and a missing unique_id
     * leaves tripId unchanged and is only logged.
     */
    public PastPagerAdapter setDetailsObject(JSONObject detailsObject) {
        this.detailsObject = detailsObject;
        try {
            this.tripId=detailsObject.getString("unique_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Constants.makeLog("test id:"+detailsObject);
        return this;
    }
}
