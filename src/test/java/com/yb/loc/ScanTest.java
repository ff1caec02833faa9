package com.yb.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.core.AppState;
import com.yb.loc.core.wifiscan.BeepPlayer;
import com.yb.loc.core.wifiscan.SignalMeterView;
import com.yb.loc.model.DeviceItem;
import com.yb.loc.ui.BuyActivity;
import com.yb.loc.ui.HoleActivity;
import com.yb.loc.ui.HoleResultActivity;
import com.yb.loc.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3 to 6: the room scan, the results gate, the results list and the signal meter. */
public class ScanTest extends AppTestBase {

    private static final ScanResult HOME = net("HomeNet", "aa:aa:aa:aa:aa:01", -50);
    private static final ScanResult OFFICE = net("Office", "aa:aa:aa:aa:aa:02", -80);

    private static ScanResult net(String ssid, String bssid, int level) {
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP]", level, 2412);
    }

    private void networks(ScanResult... results) {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the main screen after the account sync and runs a check until the result shows. */
    private HoleActivity scan(boolean paid) throws Exception {
        register();
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HoleActivity activity = Robolectric.buildActivity(HoleActivity.class).setup().get();
        waitFor(() -> field(AppState.getInstance(), "scanCount").equals(3)); // the account from the server stand-in
        if (paid) {
            AppState.getInstance().setVipLevel(1);
        }
        activity.findViewById(R.id.tv_hole_check).performClick();
        waitFor(() -> activity.findViewById(R.id.bottom_hole_result).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** A paid check without Wi-Fi, then "get result"; the list then gets the system's scan result. */
    private HoleResultActivity openList() throws Exception {
        networks(HOME, OFFICE);
        HoleActivity main = scan(true);
        assertFalse(((TextView) main.findViewById(R.id.tv_tip_hole_cnt)).getText() instanceof Spanned);
        main.findViewById(R.id.tv_hole_get_result).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HoleResultActivity.class.getName(), next.getComponent().getClassName());
        networks(); // no scan result yet, so setup() can idle the looper
        HoleResultActivity list = Robolectric.buildActivity(HoleResultActivity.class, next).setup().get();
        networks(HOME, OFFICE);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        run(100);
        return list;
    }

    /** Runs ms of clock time task by task: the list rescans after each result, so idle() never ends. */
    private static void run(long ms) {
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private static List<String> column(Activity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.recycleview_hole);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void loopbackScanFindsDevicesAndNetworksAndGatesTheUnpaidResult() throws Exception {
        wifiOnLoopback();
        networks(HOME, net("cms-cam-01", "aa:aa:aa:aa:aa:03", -60));
        List<String> found = new ArrayList<>();
        int fakes = 0;
        HoleActivity activity;
        try (ServerSocket camera = new ServerSocket(); ServerSocket printer = new ServerSocket()) {
            camera.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.5"), 8554));
            printer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.6"), 9100));
            activity = scan(false);
        }
        for (DeviceItem item : AppState.getInstance().getHoles()) {
            found.add(item.getType() + "@" + item.getExtraText());
            if (item.getType() == 0 && item.getExtraText().startsWith("127.0.0.") && item.getMac() == null) {
                fakes++;
            }
        }
        assertTrue(found.toString(), found.containsAll(Arrays.asList("2@127.0.0.1", "0@127.0.0.5", "4@127.0.0.6",
                "1@127.0.0.2", "5@aa:aa:aa:aa:aa:01", "0@aa:aa:aa:aa:aa:03")));
        assertEquals(found.toString(), 4, fakes); // the camera-like stand-in and 3 samples of the unpaid account

        Spanned count = (Spanned) ((TextView) activity.findViewById(R.id.tv_tip_hole_cnt)).getText();
        assertEquals(String.valueOf(found.size()), count.toString());
        assertEquals(1, count.getSpans(0, count.length(), MaskFilterSpan.class).length);
        Spanned risk = (Spanned) ((TextView) activity.findViewById(R.id.tv_hole_risk_tips)).getText();
        assertEquals(activity.getString(R.string.text_hole_high_risk), risk.toString());
        ForegroundColorSpan red = risk.getSpans(0, risk.length(), ForegroundColorSpan.class)[0];
        assertEquals(3, risk.getSpanStart(red));
        assertEquals(7, risk.getSpanEnd(red));

        activity.findViewById(R.id.tv_hole_get_result).performClick();
        Dialog pop = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_unlock_camera_tips),
                ((TextView) pop.findViewById(R.id.qb_unlock_pop_msg)).getText().toString());
        pop.findViewById(R.id.qb_unlock_pop_button_unlock).performClick();
        assertEquals(BuyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutWifiUnpaidGetsSamplesAndTheWifiScanAlone() throws Exception {
        networks(HOME);
        scan(false);
        List<String> found = new ArrayList<>();
        for (DeviceItem item : AppState.getInstance().getHoles()) {
            found.add(item.getType() + "@" + item.getExtraText().replaceAll("\\.\\d+$", ".n"));
        }
        assertEquals(Arrays.asList("0@192.168.1.n", "0@192.168.1.n", "0@192.168.1.n", "5@aa:aa:aa:aa:aa:01"), found);
    }

    @Test
    public void paidResultListsTheHolesAndARescanRefreshesThem() throws Exception {
        HoleResultActivity list = openList();
        assertEquals(Arrays.asList("HomeNet", "Office"), column(list, R.id.tv_hole_name));
        String strength = list.getString(R.string.text_strength);
        assertEquals(Arrays.asList(strength + 100, strength + 40), column(list, R.id.tv_device_name));
        RecyclerView rows = list.findViewById(R.id.recycleview_hole);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue("row " + i + " shows its name", rows.getChildAt(i).findViewById(R.id.tv_hole_name).getWidth() > 0);
        }

        networks(net("HomeNet", "aa:aa:aa:aa:aa:01", -70), OFFICE);
        run(100);
        assertEquals(2, AppState.getInstance().getHoleCount());
        assertEquals(Arrays.asList("HomeNet", "Office"), column(list, R.id.tv_hole_name));
        assertEquals(Arrays.asList(strength + 60, strength + 40), column(list, R.id.tv_device_name));
    }

    @Test
    public void meterFollowsTheRouterAndBeepsUntilItDisappears() throws Exception {
        HoleResultActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.recycleview_hole);
        rows.getChildAt(0).findViewById(R.id.tv_device_manufacture).performClick();
        run(1000);
        Dialog meter = ShadowDialog.getLatestDialog();
        assertEquals("HomeNet(aa:aa:aa:aa:aa:01)", ((TextView) meter.findViewById(R.id.tv_beep_monitor)).getText().toString());
        SignalMeterView needle = meter.findViewById(R.id.as_beep);
        assertEquals(50f, needle.getNeedleAngle(), 0.5f);

        meter.findViewById(R.id.tv_sound_toggle).performClick();
        assertTrue(PrefsHelper.getBoolean(list, "beep"));
        ShadowSoundPool sound = shadowOf(((BeepPlayer) field(list, "beepPlayer")).getSoundPool());
        run(2000);
        assertTrue(sound.wasResourcePlayed(R.raw.beep));

        networks(OFFICE); // the router is gone from the scan results
        run(1000);
        sound.clearPlayed();
        run(2000);
        assertFalse(sound.wasResourcePlayed(R.raw.beep));
        assertEquals(0f, needle.getNeedleAngle(), 0.5f);
        ImageView led = meter.findViewById(R.id.iv_beep_led);
        assertEquals(R.drawable.meter_led_off, shadowOf(led.getDrawable()).getCreatedFromResId());
        assertFalse("the tick loop stopped", ((Handler) field(list, "handler")).hasMessages(11));
    }
}
