/*
 * Callback that receives the recent location row the user tapped.
 */
package com.elsarix.gidicab_rider.views.LocationPicker.recent;

public interface RecentItemSelectListener {
    void onRecentItemSelect(RecentLocationItem item);
}
