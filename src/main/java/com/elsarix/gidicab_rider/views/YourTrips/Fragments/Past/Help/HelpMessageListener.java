/*
 * Callback that hands text typed in the custom-message dialog onward.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.Help;

public interface HelpMessageListener {

    void onSendCustomMessage(String message);

}
