/*
 * Holds one shared list of TCP client IP addresses, pulled from NEOSUtils.getTCPIpAddresses with
 * the given preferences. init and update do the same pull; the list reference is swapped whenever
 * the callback delivers a result.
 */
package com.galreza.neos.network;

import android.content.SharedPreferences;

import com.galreza.neos.objects.ITCPListCallback;
import com.galreza.neos.utils.NEOSUtils;

import java.util.ArrayList;

/*
    This class covers getting the ip addresses of various tcp clients.
 */
public class TCPIPAddressManager {
    private static final String TAG = "TCPIPAddressManager";

    private static TCPIPAddressManager instance = null;

    /**
     * Empty until the first callback runs.
     */
    private ArrayList<String> tcpIpAddresses = new ArrayList<>();

    private TCPIPAddressManager() {
    }

    public static TCPIPAddressManager getInstance() {
        if (instance == null) {
            instance = new TCPIPAddressManager();
        }
        return instance;
    }

    public void init(SharedPreferences sharedPreferences) {
        pullCurrentIPAddresses(sharedPreferences);
    }

    /**
     * Returns the field itself, so a caller holding it keeps the old list after the next refresh
     * swaps it.
     */
    public ArrayList<String> getTcpIpAddresses() {
        return tcpIpAddresses;
    }

    /**
     * Same as init; call it after the preferences that name the clients change.
     */
    public void update(SharedPreferences sharedPreferences) {
        pullCurrentIPAddresses(sharedPreferences);
    }

    private void pullCurrentIPAddresses(SharedPreferences sharedPreferences ) {
        //get the current IP addresses and replace the list
        NEOSUtils.getTCPIpAddresses(new ITCPListCallback() {
            @Override
            public void onTCPAddressesFound(ArrayList<String> ipAddresses) {
                // The whole reference is replaced, not merged, so addresses missing from the new
                // result are dropped.
                tcpIpAddresses = ipAddresses;
            }
        }, sharedPreferences);
    }
}
