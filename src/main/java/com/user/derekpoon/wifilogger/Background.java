/*
 * Runs as a sticky background service that logs each Wi-Fi session as a database row: a row is
 * inserted when a connection comes up, then updated with its end time and traffic when the session
 * is closed. The network-state receiver drives both paths. Connect, disconnect and the receiver
 * share lastAP, lastRecordTime and the two traffic snapshots. These are written to the
 * STORED_VALUES preferences on each connect and reloaded in onCreate, so a restarted service can
 * still close the row it opened.
 */
package com.user.derekpoon.wifilogger;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.util.Calendar;

public class Background extends Service {

    public static final String PREFERENCE = "STORED_VALUES";
    public static final String SERVICE_START_TIME = "SERVICE_START_TIME";
    public static final String LAST_RECORD_TIME = "LAST_RECORD_TIME";
    /**
     * Sentinel compared against SSIDs: lastAP holds it while no session is open, and getEntry
     * returns it as the SSID when no row matches.
     */
    public static final String INVALID_ID = "01234567890123456789012345678901234567890123456789";
    /**
     * Stored as both usage values when traffic can't be measured; Record shows these as "?".
     */
    public static final int INVALID_USAGE = -1;
    private static final String LAST_AP = "LAST_AP";
    private static final String TX_USAGE = "TX_USAGE";
    private static final String RX_USAGE = "RX_USAGE";

    /**
     * SSID of the open session, or INVALID_ID when none is open.
     */
    private String lastAP;
    /**
     * Start time in milliseconds of the open row; getEntry and updateLogEntry use it as the key to
     * find that row again.
     */
    private long lastRecordTime;
    /**
     * Device-wide transmitted byte total at connect time; the session's upload is the later total
     * minus this.
     */
    private long initialTxUsage;
    private long initialRxUsage;

    private WifiConnectionReceiver mWifiConnectionReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Restores what the receiver stored on the last connect; with nothing stored, lastAP
        // starts as INVALID_ID and the numbers at 0.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE, MODE_PRIVATE);
        lastAP = sharedPreferences.getString(LAST_AP, INVALID_ID);
        lastRecordTime = sharedPreferences.getLong(LAST_RECORD_TIME, 0);
        initialTxUsage = sharedPreferences.getLong(TX_USAGE, 0);
        initialRxUsage = sharedPreferences.getLong(RX_USAGE, 0);

        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiConnectionReceiver = new WifiConnectionReceiver();
        getApplicationContext().registerReceiver(mWifiConnectionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getApplicationContext().unregisterReceiver(mWifiConnectionReceiver);
        // The open row, if any, is closed before the stored keys that locate it are removed.
        writeWifiDisconnect();

        SharedPreferences.Editor editor =
                getSharedPreferences(PREFERENCE, MODE_PRIVATE).edit();
        editor.remove(LAST_AP);
        editor.remove(LAST_RECORD_TIME);
        editor.remove(RX_USAGE);
        editor.remove(TX_USAGE);
        editor.apply();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Inserts a new row and sets lastRecordTime to its start time; position fields keep LogEntry's
     * zero defaults when the tracker returns no location.
     */
    private void writeWifiConnect(WifiInfo data) {
        LogEntry entry = new LogEntry();
        entry.setSSID(data.getSSID());
        lastRecordTime = Calendar.getInstance().getTimeInMillis();
        entry.setStartTime(lastRecordTime);
        entry.setIp(getIPString(data.getIpAddress()));
        entry.setBSSID(data.getBSSID());

        GPSTracker gpsTracker = new GPSTracker(this);
        if (gpsTracker.getLocation() != null) {
            entry.setLongitude(gpsTracker.getLongitude());
            entry.setLatitude(gpsTracker.getLatitude());
            entry.setAltitude(gpsTracker.getAltitude());
        }
        gpsTracker.stopUsingGPS();

        DatabaseOpenHelper db = new DatabaseOpenHelper(getApplicationContext());
        db.addEntry(entry);
        db.close();
    }

    /**
     * Closes the row keyed by lastRecordTime with the end time and usage; when no row matches, the
     * SSID is INVALID_ID and nothing is updated. LAST_RECORD_TIME is removed from preferences
     * either way.
     */
    private void writeWifiDisconnect() {
        DatabaseOpenHelper db = new DatabaseOpenHelper(getApplicationContext());

        LogEntry entry = db.getEntry(lastRecordTime);
        if (!entry.getSSID().equals(INVALID_ID)) {
            long endTime = Calendar.getInstance().getTimeInMillis();
            // usage counters are only meaningful if the device has not rebooted since the record started
            if ( (endTime - lastRecordTime) < SystemClock.elapsedRealtime()) {
                long txUsage = calculateUsage(initialTxUsage, TrafficStats.getTotalTxBytes());
                long rxUsage = calculateUsage(initialRxUsage, TrafficStats.getTotalRxBytes());
                db.updateLogEntry(lastRecordTime, endTime, txUsage, rxUsage);
            } else {
                db.updateLogEntry(lastRecordTime, endTime, INVALID_USAGE, INVALID_USAGE);
            }

        }
        db.close();

        SharedPreferences.Editor editor =
                getSharedPreferences(PREFERENCE, MODE_PRIVATE).edit();
        editor.remove(LAST_RECORD_TIME);
        editor.apply();
    }

    /**
     * Bytes counted since the snapshot, e.g. initial 1000 and later 1500 gives 500.
     */
    private long calculateUsage(long initialValue, long laterValue) {
        long difference = laterValue - initialValue;
        if (difference < 0) {
            difference += Long.MAX_VALUE;
        }
        return difference;
    }

    private String getIPString(int ip) {
        return String.valueOf(ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                ((ip >> 24) & 0xFF);
    }

    private class WifiConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                NetworkInfo networkInfo =
                        intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                boolean isConnected = networkInfo.isConnected();
                if (isConnected) {
                    WifiManager wifiManager =
                            (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();

                    // A connect to an SSID other than lastAP opens a new row without closing any
                    // earlier one.
                    if (!lastAP.equals(info.getSSID())) {
                        writeWifiConnect(info);
                        lastAP = info.getSSID();
                    } else {
                        // if the current AP equals to the previous one before wifi turns off
                        writeWifiDisconnect();  // this closes the previous record
                        writeWifiConnect(info);  // this opens a new record
                    }

                    // Snapshots are taken after the row is written so they mark the new session's
                    // start.
                    initialTxUsage = TrafficStats.getTotalTxBytes();
                    initialRxUsage = TrafficStats.getTotalRxBytes();

                    SharedPreferences.Editor editor =
                            getSharedPreferences(PREFERENCE, MODE_PRIVATE).edit();
                    editor.putString(LAST_AP, lastAP);
                    editor.putLong(LAST_RECORD_TIME, lastRecordTime);
                    editor.putLong(TX_USAGE, initialTxUsage);
                    editor.putLong(RX_USAGE, initialRxUsage);
                    editor.apply();

                } else if (!lastAP.equals(INVALID_ID)) {
                    writeWifiDisconnect();
                    lastAP = INVALID_ID;
                }
            }
        }
    }
}
