/*
 * Exercises HoleOptionActivity and the screens it opens. The tests cover the alert shown without
 * network and which row starts which screen or web page. They also cover the guide behind the paid
 * check, the manual and automatic update checks against StubServer's latest_version, the web page
 * screen and the refused payment. Started screens are read from Robolectric's record of started
 * intents. Dialog button presses are followed by a main-looper idle, because the dialog delivers
 * clicks through it.
 */
package com.yb.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.core.AppState;
import com.yb.loc.core.ServerApi;
import com.yb.loc.ui.BuyActivity;
import com.yb.loc.ui.FeedbackActivity;
import com.yb.loc.ui.HoleActivity;
import com.yb.loc.ui.HoleGuideActivity;
import com.yb.loc.ui.HoleOpenActivity;
import com.yb.loc.ui.HoleOptionActivity;
import com.yb.loc.ui.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Jobs 8, 9 (update check), 11, 12 and 13: the options screen and the screens it opens. */
public class OptionsTest extends AppTestBase {

    private HoleOptionActivity options() {
        return Robolectric.buildActivity(HoleOptionActivity.class).setup().get();
    }

    /** Clicks the view and returns the class name of the screen it started. */
    private static String opens(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the recorded intent, so consecutive calls each see only
        // the screen started by their own click.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutNetworkAnAlertFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the activity sees that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HoleOptionActivity activity = options();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_not_connect_network), shadowOf(alert).getMessage().toString());
        // The alert alone does not finish the screen; pressing its OK does.
        assertFalse(activity.isFinishing());
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachRowStartsItsScreen() throws Exception {
        // Registration provides the token that the screen shows as the user id.
        register();
        HoleOptionActivity activity = options();
        assertEquals(AppState.getInstance().getToken(), text(activity, R.id.tv_hole_option_uinfo_uid));
        ServerApi api = ServerApi.getInstance(activity);
        assertEquals(BuyActivity.class.getName(), opens(activity, R.id.rl_hole_option_unlock));
        assertEquals(HoleOpenActivity.class.getName(), opens(activity, R.id.rl_hole_option_check));
        assertEquals(FeedbackActivity.class.getName(), opens(activity, R.id.rl_hole_option_feedback));
        // Parallel arrays: the row at each index must open WebActivity with the URL at the same
        // index.
        int[] rows = {R.id.rl_hole_option_course, R.id.rl_hole_option_agreement, R.id.rl_hole_option_privacy};
        String[] urls = {api.blackCourseUrl, api.userAgreementUrl, api.privacyUrl};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("url"));
        }
        // The label is the string resource followed by the current version, 1.0, inside
        // parentheses.
        assertEquals("(" + activity.getString(R.string.text_cur_version) + "1.0)", text(activity, R.id.tv_cur_version));
    }

    @Test
    public void guideIsBehindThePaidCheck() {
        HoleOptionActivity activity = options();
        activity.findViewById(R.id.rl_hole_option_guide).performClick();
        // An unpaid user starts no screen; the unlock pop-up explains why instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.qb_unlock_pop_msg);
        assertEquals(activity.getString(R.string.text_unlock_guide_tips), msg.getText().toString());

        AppState.getInstance().setVipLevel(1);
        assertEquals(HoleGuideActivity.class.getName(), opens(activity, R.id.rl_hole_option_guide));
        // The recorded intent is never launched, so the guide screen is built separately to check
        // its content and back button.
        HoleGuideActivity guide = Robolectric.buildActivity(HoleGuideActivity.class).setup().get();
        assertEquals(guide.getString(R.string.text_hole_guide_content), text(guide, R.id.tv_hole_guide_content));
        guide.findViewById(R.id.btn_left_hole_guide).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void updateRowSaysLatestOrOffersTheNewVersion() throws Exception {
        HoleOptionActivity activity = options();
        activity.findViewById(R.id.rl_hole_option_chkupd).performClick();
        // latest_version is 1.0 from resetApp, equal to the current version, so only a toast
        // appears and no dialog.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.text_already_latest), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A higher latest version makes the check offer an update dialog. Its OK opens the
        // download URL with ACTION_VIEW.
        StubServer.settings.setProperty("latest_version", "2.0");
        activity.findViewById(R.id.rl_hole_option_chkupd).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // These tests never set download_url, so the comparison uses whatever StubServer holds.
        assertEquals(StubServer.settings.getProperty("download_url"), download.getDataString());
    }

    @Test
    public void automaticCheckIsSilentWhenUpToDate() throws Exception {
        register();
        // Registering first lets the main screen be ready as soon as setup returns.
        HoleActivity activity = Robolectric.buildActivity(HoleActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.tv_hole_check).hasOnClickListeners());
        // The check went out in onCreate; a loopback answer comes in a few ms, give it a second.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void webPageShowsTitleAndLoadsTheUrl() {
        String url = ServerApi.getInstance(app).privacyUrl;
        // title and url are the extras WebActivity shows and loads.
        Intent intent = new Intent(app, WebActivity.class).putExtra("title", "Privacy").putExtra("url", url);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Privacy", text(activity, R.id.tv_web_title));
        // The Robolectric WebView shadow records the last URL passed to it, and this assertion
        // reads that record.
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview_web)).getLastLoadedUrl());
        activity.findViewById(R.id.btn_left_web).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payingIsRefusedAndTheAccountStaysUnpaid() throws Exception {
        register();
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class).setup().get();
        // Paying goes to the server. The refusal arrives as a toast, and afterwards the account is
        // still unpaid and the screen still open.
        activity.findViewById(R.id.tv_button_pay).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Payment is not available here; the account stays unpaid.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppState.getInstance().isSupported());
        assertFalse(activity.isFinishing());
    }
}
