package com.elsarix.gidicab_rider.other.Address;

/**
 * Receives the address GetAddress found, or its fallback. Called exactly once, on the UI thread.
 */
public interface GetAddressListener {
    void onGetAddress(String address);
}
