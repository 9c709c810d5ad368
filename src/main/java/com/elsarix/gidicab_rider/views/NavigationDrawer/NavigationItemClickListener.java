/*
 * Receives the id of a tapped drawer row, profile photo or SOS button.
 */
package com.elsarix.gidicab_rider.views.NavigationDrawer;

public interface NavigationItemClickListener {

    void onNavItemClick(int id);
}
