/*
 * Row model for ItemPicker, holding an id, a plain or spannable title, an optional drawable and a
 * selection flag that ItemPicker and ItemRVAdapter toggle.
 */
package com.elsarix.gidicab_rider.other.ItemPicker;

import android.text.SpannableString;

public class Item {

    private String title;
    private String id;
    private int drawableId;
    private Boolean isSelected = false;
    private SpannableString spannabletTitle;


    public Item(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public Item(String id, String title, int drawableId) {
        this.id = id;
        this.title = title;
        this.drawableId = drawableId;
    }

    /**
     * Sets only the spannable title, so getTitle() returns null for items built this way;
     * ItemRVAdapter shows this title only for the ids "borrow" and "by_card".
     */
    public Item(String id, SpannableString title, int drawableId) {
        this.id = id;
        this.spannabletTitle = title;
        this.drawableId = drawableId;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public Boolean isSelected() {
        return isSelected;
    }

    public Item setSelected(Boolean selected) {
        isSelected = selected;
        return this;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public SpannableString getSpannabletTitle() {
        return spannabletTitle;
    }
}
