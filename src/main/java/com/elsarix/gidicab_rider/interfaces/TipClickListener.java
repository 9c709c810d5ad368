/*
 * A single no-argument callback for a tip click event.
 */
package com.elsarix.gidicab_rider.interfaces;

public interface TipClickListener {
    void onTipClickListener();
}
