/*
 * Checks page 1 of MainActivity under Robolectric. Each test starts the app with Host.startApp,
 * changes device state through shadows (scan results, connection info, a simulated fix, granted
 * permissions, running services), then lets page 1 tick so its views catch up. LEDs are compared
 * by the resource their drawable was made from, and tooltips are counted across every window the
 * window manager holds. Switch taps are checked through requested permissions, started and stopped
 * services, and preferences.
 */
package com.user.derekpoon.wifilogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Page 1: start, live status, permission switches, lock and run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusPageTest {

    /**
     * Each test sets this field before it calls text or led.
     */
    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id that the ImageView's drawable was loaded from, to compare against
     * led_grey or led_green; the scanning state's animation is checked by type instead.
     */
    private int led(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsPageOneOfTwo() {
        activity = Host.startApp().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // Both pages are children at once, because the pager keeps the page next to the current
        // one alive.
        assertEquals(2, pager.getChildCount());
        assertEquals("List", text(R.id.buttonList));
        // With an empty scan list, the heading "no " and the value " signal" together read as no
        // signal.
        assertEquals("no ", text(R.id.textViewWifiStatusHeading2));
    }

    @Test
    public void restoredPageOneStopsBeforeItsFirstTick() {
        // The test has no assertion: restoring page 1 from saved state and stopping it before its
        // first tick must simply not throw.
        Bundle saved = new Bundle();
        Host.startApp().saveInstanceState(saved);
        Robolectric.buildActivity(MainActivity.class).create(saved).start().stop();
    }

    @Test
    public void wifiStatusShowsNoSignalScanningOrConnection() {
        activity = Host.startApp().get();
        assertEquals(R.drawable.led_grey, led(R.id.imageViewWifi));
        assertEquals(" signal", text(R.id.textViewWifiStatusValue2));

        // A scan result with no connection turns the LED into an animation and the heading into
        // scanning. The connection info then gives the green LED and the SSID, RSSI in dbm and
        // link speed in Mbps.
        shadowOf(Host.wifi()).setScanResults(Collections.singletonList(new ScanResult()));
        Host.tick();
        assertTrue(((ImageView) activity.findViewById(R.id.imageViewWifi)).getDrawable() instanceof AnimationDrawable);
        assertEquals("scanning...", text(R.id.textViewWifiStatusHeading2));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setRssi(-55);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(Host.wifi()).setConnectionInfo(info);
        Host.tick();
        assertEquals(R.drawable.led_green, led(R.id.imageViewWifi));
        assertEquals(" Home", text(R.id.textViewWifiStatusValue1));
        assertEquals(" -55 dbm", text(R.id.textViewWifiStatusValue2));
        assertEquals(" 72 Mbps", text(R.id.textViewWifiStatusValue3));
    }

    @Test
    public void gpsStatusShowsTheFixOrNoSignal() {
        // Fine location is granted up front so that page 1 can read the simulated fix. Before the
        // fix the LED is grey; after one tick the values show with six decimals.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Host.startApp().get();
        assertEquals(R.drawable.led_grey, led(R.id.imageViewGPS));
        assertEquals(" signal", text(R.id.textviewGPSStatusValue2));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(114.25);
        location.setLatitude(22.5);
        location.setAltitude(30);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.tick();
        assertEquals(R.drawable.led_green, led(R.id.imageViewGPS));
        assertEquals(" 114.250000", text(R.id.textviewGPSStatusValue1));
        assertEquals(" 22.500000", text(R.id.textviewGPSStatusValue2));
        assertEquals(" 30.000000", text(R.id.textviewGPSStatusValue3));
    }

    private int tooltipsShown() {
        int count = 0;
        // Every window the shadow window manager holds is searched, not only the activity's, so a
        // tooltip shown in a window of its own is counted too.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ArrayList<View> found = new ArrayList<>();
            window.findViewsWithText(found, "Please enable.", View.FIND_VIEWS_WITH_TEXT);
            count += found.size();
        }
        return count;
    }

    @Test
    public void permissionSwitchAsksThenLocksWhileTheOtherShowsOneTooltip() {
        activity = Host.startApp().get();
        SwitchCompat gps = (SwitchCompat) activity.findViewById(R.id.GPSStatus);
        // Tapping the GPS switch without the permission requests it. After the grant and a tick
        // the switch is on and disabled, while the write switch stays off and enabled. After 3
        // seconds exactly one tooltip shows, and none is left after moving to page 2 and waiting 4
        // seconds.
        gps.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.tick();
        assertTrue(gps.isChecked());
        assertFalse(gps.isEnabled());
        SwitchCompat write = (SwitchCompat) activity.findViewById(R.id.writeStatus);
        assertFalse(write.isChecked());
        assertTrue(write.isEnabled());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, tooltipsShown());

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(0, tooltipsShown());
    }

    @Test
    public void lockEnablesRunAndIsRememberedAcrossRestart() {
        ActivityController<MainActivity> controller = Host.startApp();
        activity = controller.get();
        assertFalse(activity.findViewById(R.id.run).isEnabled());
        // Run is disabled until lock is tapped, and the recreate checks that lock and run both
        // come back in that state.
        activity.findViewById(R.id.lock).performClick();
        assertTrue(activity.findViewById(R.id.run).isEnabled());

        activity = controller.recreate().get();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.lock)).isChecked());
        assertTrue(activity.findViewById(R.id.run).isEnabled());
    }

    @Test
    public void runSwitchStartsAndStopsBackgroundAndShowsWhetherItRuns() {
        activity = Host.startApp().get();
        // SERVICE_START_TIME is read from the fragment's preferences. It is above 0 once run
        // starts the service and 0 once run stops it, and the default of -1 tells a stored 0 apart
        // from a missing key.
        SharedPreferences preferences = activity.getSharedPreferences(ArrayFragment.PREFERENCE, Context.MODE_PRIVATE);
        activity.findViewById(R.id.lock).performClick();
        activity.findViewById(R.id.run).performClick();
        assertEquals(Background.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(preferences.getLong(Background.SERVICE_START_TIME, 0) > 0);

        activity.findViewById(R.id.run).performClick();
        assertEquals(Background.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, preferences.getLong(Background.SERVICE_START_TIME, -1));

        // Listing Background among the running services makes a fresh start show the run switch
        // on, so the switch follows whether the service runs.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, Background.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        activity = Host.startApp().get();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.run)).isChecked());
    }
}
