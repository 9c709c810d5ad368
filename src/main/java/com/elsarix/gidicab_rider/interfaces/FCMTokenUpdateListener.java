/*
 * Called once when an FCM token update finishes or is skipped.
 */
package com.elsarix.gidicab_rider.interfaces;

public interface FCMTokenUpdateListener {
        void onCompleteUpdate();
}
