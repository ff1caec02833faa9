/*
 * Checks FeedbackActivity against StubServer. A registered user's text is stored on the server, a
 * success toast appears and the screen finishes. Empty text is refused locally. An unregistered
 * user's post is refused by the server, its message is shown as a toast and the screen stays open.
 */
package com.yb.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fkb.take.R;
import com.yb.loc.ui.FeedbackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Job 10: feedback is posted to the server; only an accepted one closes the screen. */
public class FeedbackTest extends AppTestBase {

    /**
     * Starts a new activity on each call, types the text and presses submit. The caller waits for
     * the outcome.
     */
    private FeedbackActivity submit(String text) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_hole_feedback)).setText(text);
        activity.findViewById(R.id.tv_button_feedback).performClick();
        return activity;
    }

    @Test
    public void acceptedFeedbackIsStoredAndCloses() throws Exception {
        register();
        // nanoTime makes the text unique, so the check cannot match feedback stored by another
        // test.
        String text = "Works well " + System.nanoTime();
        FeedbackActivity activity = submit(text);
        waitFor(activity::isFinishing);
        assertTrue(StubServer.feedback().contains(text));
        assertEquals(activity.getString(R.string.text_submit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedFeedbackKeepsTheScreenOpen() throws Exception {
        // Counted before posting, so the last assertion proves that nothing was added.
        int stored = StubServer.feedback().size();
        FeedbackActivity activity = submit("");
        assertEquals(activity.getString(R.string.text_please_input_feedback), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog()); // no progress dialog: nothing was sent

        // Not registered: the server does not know the user and says so.
        ShadowToast.reset();
        activity = submit("Hello");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unknown user", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(stored, StubServer.feedback().size());
    }
}
