/*
 * Adapts a list of log entries to list rows, inflating a record_view for each position and filling
 * it with the entry's period, SSID, BSSID, IP, traffic and location.
 */
package com.user.derekpoon.wifilogger;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

class Record extends ArrayAdapter<LogEntry> {

    private final Context mContext;
    private final List<LogEntry> mLog;

    Record (@NonNull Context context, @LayoutRes int resource, List<LogEntry> logList) {
        // The list is not handed to the superclass, so getCount is overridden to report mLog's
        // size and getView reads mLog directly.
        super(context, resource);
        this.mContext = context;
        this.mLog = logList;
    }

    @Override
    public int getCount() {
        return mLog.size();
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Position is zero-based, so position 0 is labelled "Record 1"; a row whose end time is 0
        // shows only "start - " because getFormattedTime returns an empty string for 0.
        LogEntry logEntry = mLog.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.record_view, null);
        if (convertView != null) {
            view = inflater.inflate(R.layout.record_view, null);
        }

        ((TextView)view.findViewById(R.id.textViewId))
                .setText(String.format(Locale.getDefault(), "Record %d", position + 1));

        ((TextView)view.findViewById(R.id.textViewPeriod))
                .setText(String.format(Locale.getDefault(), "%s - %s",
                Helper.getFormattedTime(logEntry.getStartTime()),
                Helper.getFormattedTime(logEntry.getEndTime())));

        ((TextView)view.findViewById(R.id.textViewSSID))
                .setText(Helper.getFormattedSSID(logEntry.getSSID()));

        ((TextView)view.findViewById(R.id.textViewMAC))
                .setText(logEntry.getBSSID());

        ((TextView)view.findViewById(R.id.textViewIP))
                .setText(String.format(Locale.getDefault(),"%s", logEntry.getIp()));

        // INVALID_USAGE marks traffic Background could not measure and shows as "?"; other values
        // get grouping separators, e.g. 1234567 shows as "Tx: 1,234,567" in an English locale.
        if (logEntry.getUpLink() == Background.INVALID_USAGE) {
            ((TextView)view.findViewById(R.id.textViewTx)).setText("Tx: ?");
        } else {
            ((TextView)view.findViewById(R.id.textViewTx))
                    .setText(String.format(Locale.getDefault(), "Tx: %,d",
                            logEntry.getUpLink()));
        }

        // Same rule for received bytes; location then prints as longitude, latitude, altitude in
        // that order.
        if (logEntry.getDownLink() == Background.INVALID_USAGE) {
            ((TextView)view.findViewById(R.id.textViewRx)).setText("Rx: ?");
        } else {
            ((TextView)view.findViewById(R.id.textViewRx))
                    .setText(String.format(Locale.getDefault(), "Rx: %,d",
                            logEntry.getDownLink()));
        }

        ((TextView)view.findViewById(R.id.textViewLocation))
                .setText(String.format(Locale.getDefault(), "Location: %f, %f, %f",
                logEntry.getLongitude(), logEntry.getLatitude(), logEntry.getAltitude()));

        return view;
    }
}
