/*
 * Callback that hands implementers one address string at a time.
 */
package com.galreza.neos.objects;

public interface ITCPCallback {
    void onAddAddress(String address);
}
