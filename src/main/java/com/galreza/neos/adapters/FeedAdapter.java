/*
 * Builds one list row per sensor feed, showing its callsign, address:port, a stale indicator and a
 * hand-jam marker. A row is painted navy when three things match: its address and port equal the
 * stored camera preferences, and its UID equals the sensor manager's current selection; every
 * other row is gray. Tapping a row stores that feed's address, port and callsign in the shared
 * preferences, then fires the stream-change callback and then the sensor-selected callback. The
 * trash button only opens the delete dialog, so the rows change only when the caller's list
 * changes and a redraw follows.
 */
package com.galreza.neos.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galreza.neos.R;
import com.galreza.neos.objects.SensorMetaData;
import com.galreza.neos.objects.SensorMetaDataManager;
import com.galreza.neos.ui.IChangeStreamCallback;
import com.galreza.neos.utils.NEOSDialogUtils;

import java.util.ArrayList;

/**
 * Adapter to house all contact information.
 * Contact: name,address,port,uid.
 */
public class FeedAdapter extends BaseAdapter {

    private static final String TAG = "FeedAdapter";
    private LayoutInflater inflater;
    private Resources resources;
    private Context context;
    private SharedPreferences sharedPreferences;
    private IChangeStreamCallback callback;
    /**
     * The caller's list, held by reference, so rows follow whatever that list holds at the next
     * redraw.
     */
    private ArrayList<SensorMetaData> sensors;

    /**
     * Caches only the trash button of a recycled row; the other child views are looked up again on
     * each bind.
     */
    static class ViewHolder {
        ImageButton imageButton;
    }

    public FeedAdapter(LayoutInflater inflater, Context context, Resources resources, SharedPreferences sharedPreferences, IChangeStreamCallback callback, ArrayList<SensorMetaData> sensors) {
        this.inflater = inflater;
        this.resources = resources;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.callback = callback;
        this.sensors = sensors;
    }

    @Override
    public int getCount() {
        return sensors.size();
    }

    @Override
    public Object getItem(int position) {
        return sensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder viewholder;

        // A fresh row is inflated and tagged with a new holder; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            view = inflater.inflate(resources.getLayout(R.layout.feed_list_item_view), parent, false);
            viewholder = new ViewHolder();
            viewholder.imageButton = view.findViewById(R.id.trashBtn);
            view.setTag(viewholder);
        }
        else {
            view = convertView;
            viewholder = (ViewHolder) view.getTag();
        }

        TextView feedCallsignTV = view.findViewById(R.id.feedCallsignTV);
        TextView feedAddressTV = view.findViewById(R.id.feedAddressTV);
        View staleIndicator = view.findViewById(R.id.staleIndicator);
        LinearLayout container = view.findViewById(R.id.feedContainer);
        ImageView handjamView = view.findViewById(R.id.handjam);

        viewholder.imageButton.setImageResource(R.drawable.trash_can_red_48_48);
        final SensorMetaData sensor  = sensors.get(position);

        feedCallsignTV.setText("Feed Callsign: " + sensor.getContactCallsign());

        String address = sensor.getVideoAddress();
        String port = sensor.getVideoPort();

        feedAddressTV.setText("Feed Address: " + address + ":" + port);

        // Read on every bind, so the highlight reflects the preferences stored at the moment the
        // row is drawn.
        String prefCameraUrl = sharedPreferences.getString("neos_camera_url", null);
        String prefPort = sharedPreferences.getString("neos_camera_port", null);

        Log.d(TAG,"URL: "+ prefCameraUrl);
        Log.d(TAG,"PORT: "+ prefPort);

        if (address.equals(prefCameraUrl) && port.equals(prefPort) && sensor.getSensorUID().equals(SensorMetaDataManager.getInstance().getCurrentlySelectedSensor().getSensorUID())){
            container.setBackgroundColor(resources.getColor(R.color.navy_blue));
        }
        else {
            container.setBackgroundColor(resources.getColor(R.color.gray));
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the new address, port and label are stored
                // before either callback runs.
                sharedPreferences.edit().putString("neos_camera_url", sensor.getVideoAddress()).putString("neos_camera_port", sensor.getVideoPort()).putString("camera_label_1", sensor.getContactCallsign()).commit();

                //call callback to restart stream
                callback.onChangeStreamCallback();
                //tell main activity a sensor has been selected.
                callback.onSensorSelected(sensor.getVideoAddress());
            }
        });

        viewholder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is left to the dialog; the adapter does not remove the sensor from its
                // list here.
                NEOSDialogUtils.showNEOSFeedsDeleteDialog(context,resources,sensor);
            }
        });

        // Both branches set a colour, so a recycled row never keeps the previous feed's stale
        // state.
        if(sensor.isStale()){
            staleIndicator.setBackgroundColor(resources.getColor(R.color.dark_grey));
        }
        else{
            staleIndicator.setBackgroundColor(resources.getColor(R.color.green));
        }

        // INVISIBLE rather than GONE keeps the marker's space, so the row layout is the same with
        // or without hand-jam.
        if(sensor.isHandJam())
            handjamView.setVisibility(View.VISIBLE);
        else
            handjamView.setVisibility(View.INVISIBLE);

        return view;
    }
}
