/*
 * Runs the Background service under Robolectric and checks the rows it writes to the database,
 * driving it with faked Wi-Fi state broadcasts from broadcast and reading every row back through
 * records. The location fix and the traffic counters are set on Robolectric's shadows before the
 * service is created, so the row opened on connect carries the fix and the row closed on
 * disconnect carries the byte differences. Robolectric gives each test a fresh application, so
 * each test starts with an empty database and empty preferences.
 */
package com.user.derekpoon.wifilogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Background service's connection log, driven by Wi-Fi broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * A null ssid sends a disconnect: the connection info keeps what the last call set, and only
     * the NetworkInfo extra changes, to DISCONNECTED and not connected.
     */
    private static void broadcast(String ssid) throws Exception {
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("00:11:22:33:44:55");
            // These bytes are the address the connect test expects back as the dotted string
            // 10.1.2.3.
            shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 1, 2, 3}));
            shadowOf(Host.wifi()).setConnectionInfo(info);
        }
        NetworkInfo.DetailedState state = ssid == null
                ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED;
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null));
        // The intent is sent through the application context, so a receiver that the service
        // registered on create gets it once the main looper runs.
        Host.context().sendBroadcast(intent);
        // A minute passes, less than the device has been up.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
    }

    private static List<LogEntry> records() {
        // A new helper reads the rows as they are now. The tests treat index 0 as the first row
        // written, so they rely on getAllEntry giving rows in the order they were added.
        return new DatabaseOpenHelper(Host.context()).getAllEntry();
    }

    @Test
    public void connectAddsRecordWithLocationAndDisconnectClosesItWithUsage() throws Exception {
        // The fine location grant lets the service's location lookup reach the simulated fix
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(114.25);
        location.setLatitude(22.5);
        location.setAltitude(30);
        shadowOf((LocationManager) Host.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The counters are 1000 sent and 5000 received at connect, then 1500 and 7000 at
        // disconnect, so the closed row holds 1500 - 1000 = 500 up and 7000 - 5000 = 2000 down.
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(5000);
        Robolectric.buildService(Background.class).create();

        broadcast("Home");
        LogEntry entry = records().get(0);
        assertEquals("Home", Helper.getFormattedSSID(entry.getSSID()));
        assertEquals("10.1.2.3", entry.getIp());
        assertEquals("00:11:22:33:44:55", entry.getBSSID());
        assertEquals(114.25, entry.getLongitude(), 0);
        assertEquals(22.5, entry.getLatitude(), 0);
        assertEquals(30, entry.getAltitude(), 0);
        // An end time of 0 marks a row that is still open.
        assertEquals(0, entry.getEndTime());

        ShadowTrafficStats.setTotalTxBytes(1500);
        ShadowTrafficStats.setTotalRxBytes(7000);
        broadcast(null);
        entry = records().get(0);
        assertTrue(entry.getEndTime() >= entry.getStartTime());
        assertEquals(500, entry.getUpLink());
        assertEquals(2000, entry.getDownLink());
    }

    @Test
    public void reconnectToTheSameSsidClosesTheRecordAndOpensAnother() throws Exception {
        Robolectric.buildService(Background.class).create();
        broadcast("Home");
        // A second connect with no disconnect between the two must still end the first row and
        // start a new one.
        broadcast("Home");
        List<LogEntry> records = records();
        assertEquals(2, records.size());
        assertTrue(records.get(0).getEndTime() > 0);
        assertEquals(0, records.get(1).getEndTime());
    }

    @Test
    public void restartedServiceClosesTheOpenRecordOnDestroyWithInvalidUsage() {
        // The record started a day ago, longer than the device has been up: its counters are void.
        long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        // The open row, with no counters, goes straight into the database, and its start time is
        // also stored as the service's last record time.
        Host.addRecord("Home", startTime, 0, 0, 0);
        Host.context().getSharedPreferences(Background.PREFERENCE, Context.MODE_PRIVATE).edit()
                .putLong(Background.LAST_RECORD_TIME, startTime).commit();

        // The service is created and destroyed with no broadcast between, so only the close on
        // destroy can end the row.
        Robolectric.buildService(Background.class).create().destroy();
        LogEntry entry = records().get(0);
        assertTrue(entry.getEndTime() > startTime);
        assertEquals(Background.INVALID_USAGE, entry.getUpLink());
        assertEquals(Background.INVALID_USAGE, entry.getDownLink());
    }
}
