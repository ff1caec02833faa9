/*
 * Tests the first start of HoleActivity. This covers the privacy dialog, what consenting or
 * cancelling does, the principle entry governed by the server's wp setting, the back key, and the
 * rule AppState uses for a paid account. Consent is stored through PrefsHelper and starts
 * registration. The main screen counts as ready once a token exists and tv_hole_check has a click
 * listener.
 */
package com.yb.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.core.AppState;
import com.yb.loc.core.ServerApi;
import com.yb.loc.ui.HoleActivity;
import com.yb.loc.ui.WebActivity;
import com.yb.loc.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Jobs 1, 2, 14 and 15: consent, registration, the principle dialog and the back key. */
public class LaunchTest extends AppTestBase {

    private HoleActivity start() {
        return Robolectric.buildActivity(HoleActivity.class).setup().get();
    }

    /**
     * Starts the activity, accepts the privacy dialog and returns once a token exists and the main
     * button is wired.
     */
    private HoleActivity agree() throws Exception {
        HoleActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_button_confirm).performClick();
        // The token alone is not enough, because clicks only work once the main button has a
        // listener.
        waitFor(() -> AppState.getInstance().hasToken()
                && activity.findViewById(R.id.tv_hole_check).hasOnClickListeners());
        return activity;
    }

    @Test
    public void firstStartAsksConsentThenRegisters() throws Exception {
        HoleActivity activity = start();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertFalse(AppState.getInstance().hasToken());
        privacy.findViewById(R.id.tv_privacy_button_confirm).performClick();
        // Confirming closes the dialog at once, before the network answers.
        assertFalse(privacy.isShowing());
        assertTrue(PrefsHelper.getBoolean(activity, "agree_privacy"));
        waitFor(() -> AppState.getInstance().hasToken()
                && activity.findViewById(R.id.tv_hole_check).hasOnClickListeners());
        // The token comes from StubServer and must start with "u".
        assertTrue(AppState.getInstance().getToken().startsWith("u"));
        // A second start goes straight to the main screen.
        ShadowDialog.reset();
        start();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelMovesTheTaskBackAndLinksOpenThePages() {
        HoleActivity activity = start();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.tv_to_agreement).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // Each link opens WebActivity with the matching ServerApi URL in the "url" extra.
        assertEquals(ServerApi.getInstance(activity).userAgreementUrl, page.getStringExtra("url"));
        privacy.findViewById(R.id.tv_to_privacy).performClick();
        assertEquals(ServerApi.getInstance(activity).privacyUrl,
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        privacy.findViewById(R.id.tv_privacy_button_cancel).performClick();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Cancelling never starts registration.
        assertFalse(AppState.getInstance().hasToken());
    }

    @Test
    public void principleShowsOnlyWithTheWpFlag() throws Exception {
        HoleActivity activity = agree();
        View principle = activity.findViewById(R.id.tv_hole_principle);
        assertEquals(View.VISIBLE, principle.getVisibility());
        principle.performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dlg_title);
        assertEquals(activity.getString(R.string.text_principle_tip), title.getText().toString());

        // Registering again after the change picks up the new flag, and the next start must hide
        // the entry.
        StubServer.settings.setProperty("wp", "0");
        register();
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_hole_principle).getVisibility());
    }

    @Test
    public void backKeyMovesTheTaskBack() throws Exception {
        HoleActivity activity = agree();
        // onKeyDown returns true, consuming the key. The task moves back but the activity does not
        // finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidOnlyWithVipOrARunningSubscription() {
        // VIP level 1 counts as paid. At level 0, a "month" tag counts only while ready is 0, and
        // ready 1 does not.
        AppState state = AppState.getInstance();
        assertFalse(state.isSupported());
        state.setVipLevel(1);
        assertTrue(state.isSupported());
        state.setVipLevel(0);
        state.setTag("month");
        state.setReady(1);
        assertFalse(state.isSupported());
        state.setReady(0);
        assertTrue(state.isSupported());
    }
}
