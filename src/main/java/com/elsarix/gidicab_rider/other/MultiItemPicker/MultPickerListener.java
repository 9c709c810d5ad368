/*
 * Callback for the multi-item picker; it receives the selected items once the confirm button
 * passes its check.
 */
package com.elsarix.gidicab_rider.other.MultiItemPicker;

import com.elsarix.gidicab_rider.other.ItemPicker.Item;

import java.util.List;

public interface MultPickerListener {
    void onSelectMultiItem(List<Item> itemList);

    void onFetchPaymentDetails(boolean flag);
}
