/*
 * Base class for the Robolectric tests. Before each test it starts StubServer with the settings
 * the tests expect, points xUtils at the current application and clears the static singletons
 * through reflection, so no state leaks between tests. Subclasses get helpers that pump the main
 * looper until a condition holds, register the device and fake a connected Wi-Fi network.
 */
package com.yb.loc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.yb.loc.core.AppState;
import com.yb.loc.core.RequestCallback;
import com.yb.loc.util.Camera2Helper;
import com.yb.loc.util.CameraController;
import com.yb.loc.view.CustomProgressDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xutils.common.Callback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Runs each test on a fresh app against the server stand-in. Robolectric keeps static fields
 * between tests, so the singletons and xUtils' application are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The Robolectric application of the current test, which subclasses use for system services
     * and strings.
     */
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetApp() throws Exception {
        StubServer.start();
        // Defaults that individual tests change: wp turns on the principle entry, and
        // latest_version equals the version shown as current, so the update check finds nothing
        // new.
        StubServer.settings.setProperty("wp", "1");
        StubServer.settings.setProperty("latest_version", "1.0");
        // x$Ext is the xUtils nested class that holds the application. Robolectric creates a new
        // application for each test, so the one left from the previous test must be replaced.
        setStatic(Class.forName("org.xutils.x$Ext"), "app", RuntimeEnvironment.getApplication());
        setStatic(AppState.class, "instance", null);
        setStatic(Camera2Helper.class, "instance", null);
        setStatic(CameraController.class, "instance", null);
        setStatic(CustomProgressDialog.class, "dialog", null);
    }

    /**
     * Writes a static field through reflection, even a private one. A null target selects the
     * static field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round runs the tasks queued on the main looper, then sleeps 25 ms so background
        // network threads can answer. 400 rounds set the limit.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checks once more after the loop, so a condition that turned true on the last round still
        // passes.
        assertTrue(done.getAsBoolean());
    }

    /** Registers this device with the server stand-in, as the consent on a first start does. */
    protected static void register() throws InterruptedException {
        // An array so the anonymous callback can set it. It is set only in onFinished.
        final boolean[] done = {false};
        AppState.getInstance().register(new RequestCallback() {
            public void onSuccess(String result) {
            }

            public void onError(Throwable ex, boolean isOnCallback) {
            }

            public void onCancelled(Callback.CancelledException cex) {
            }

            public void onFinished() {
                done[0] = true;
            }
        });
        // Also waiting for the token makes a registration that finished without a token time out
        // and fail.
        waitFor(() -> done[0] && AppState.getInstance().hasToken());
    }

    /** Wi-Fi connected as 127.0.0.2 behind the gateway 127.0.0.1. */
    protected void wifiOnLoopback() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }
}
