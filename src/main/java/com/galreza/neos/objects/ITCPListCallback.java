/*
 * Callback that hands implementers the whole list of found addresses at once.
 */
package com.galreza.neos.objects;

import java.util.ArrayList;

public interface ITCPListCallback {
    void onTCPAddressesFound(ArrayList<String> addresses);
}
