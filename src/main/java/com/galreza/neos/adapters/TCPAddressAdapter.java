/*
 * Shows a list of TCP stream address strings, each with a remove button that deletes that entry
 * and redraws. The list starts unset. addTCPAddresses must be called before the adapter is
 * attached or addTCPAddress is used, because every other method reads ipAddresses directly.
 * Changes go through the list reference supplied by the caller, so that list changes too.
 */
package com.galreza.neos.adapters;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galreza.neos.R;

import java.util.ArrayList;

/**
 * Adapter to house all of the TCP video stream URLs.
 * Used to show user all TCP addresses.
 */
public class TCPAddressAdapter extends BaseAdapter {

    private static final String TAG = "TCPAddressAdapter";

    private SharedPreferences sharedPreferences;

    private LayoutInflater inflater;
    private Resources resources;

    private ArrayList<String> ipAddresses;

    public TCPAddressAdapter(LayoutInflater inflater, SharedPreferences sharedPreferences, Resources resources) {
        this.inflater = inflater;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
    }

    public ArrayList<String> getTCPAddresses() {
        return ipAddresses;
    }

    /**
     * Replaces the list rather than appending to it, and keeps the caller's reference instead of
     * copying it.
     */
    public void addTCPAddresses(ArrayList<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
        notifyDataSetChanged();
    }

    public void addTCPAddress(String ipAddress) {
        ipAddresses.add(ipAddress);
        notifyDataSetChanged();
    }

    public void deleteAllTCPAddresses() {
        ipAddresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ipAddresses.size();
    }

    @Override
    public Object getItem(int position) {
        return ipAddresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(resources.getLayout(R.layout.tcp_address_list_item), parent, false);
        } else {
            view = convertView;
        }

        final String ipAddress = ipAddresses.get(position);
        TextView ipAddressTextView = view.findViewById(R.id.tcp_ipAddress_list_entry);
        Button removeIpAddressBtn = view.findViewById(R.id.remove_tcp_btn);

        if (ipAddress != null) {
            ipAddressTextView.setText(ipAddress);
        }

        // position is captured at bind time. After a removal, notifyDataSetChanged rebinds every
        // row, so each button picks up its new index.
        removeIpAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ipAddresses.remove(position);
                notifyDataSetChanged();
            }
        });

        return view;
    }
}
