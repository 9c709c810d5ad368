/*
 * Callback that receives "camera" or "gallery" from ImageSelectionAlertDialog.
 */
package com.elsarix.gidicab_rider.other.AlertDialog;

public interface ImageSelectorListner {
    void onSelected(String type);
}
