/*
 * Callback that receives the Item chosen in ItemPicker or in its list adapter.
 */
package com.elsarix.gidicab_rider.other.ItemPicker;

public interface PickerListener {
    void onSelectItem(Item item);
}
