package com.user.derekpoon.wifilogger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** What the tests ask of Robolectric, the app's host: the device's state and the app's start. */
final class Host {

    private Host() { }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Starts MainActivity on a device with nothing in Wi-Fi range (an empty scan list, where the
     * host gives null), and lets page 1 tick once.
     */
    static ActivityController<MainActivity> startApp() {
        // Without this the host's scan list is null, not empty.
        shadowOf(wifi()).setScanResults(new ArrayList<>());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets page 1 run its first update before the tests read it.
        tick();
        return controller;
    }

    static void tick() {
        // Advances the main looper's clock by one second and runs every task that becomes due.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void addRecord(String ssid, long startTime, long endTime, long upLink, long downLink) {
        LogEntry entry = new LogEntry();
        entry.setSSID(ssid);
        entry.setStartTime(startTime);
        entry.setIp("10.1.2.3");
        entry.setBSSID("00:11:22:33:44:55");
        DatabaseOpenHelper db = new DatabaseOpenHelper(context());
        db.addEntry(entry);
        // Records with an end time of 0 stay open. updateLogEntry finds the record by start time,
        // so start times should differ between records.
        if (endTime != 0)
            db.updateLogEntry(startTime, endTime, upLink, downLink);
    }
}
