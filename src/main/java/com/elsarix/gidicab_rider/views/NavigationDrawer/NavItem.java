package com.elsarix.gidicab_rider.views.NavigationDrawer;

/**
 * One drawer row. id is the string resource id the click listener receives; icon is a drawable
 * resource id.
 */
public class NavItem {
    private int id, icon;
    private String title;

    public NavItem(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
