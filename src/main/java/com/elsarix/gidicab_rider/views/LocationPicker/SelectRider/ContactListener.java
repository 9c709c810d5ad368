/*
 * Receives the rider-selection choices: pick a contact, add a custom one, choose a listed contact,
 * or submit a typed one.
 */
package com.elsarix.gidicab_rider.views.LocationPicker.SelectRider;

public interface ContactListener {
    void onClickPickContact();
    void onClickCustomContact();
    void onClickContactItem(ContactItem item);
    void onClickCustomContactSubmit(ContactItem item);
}
