/*
 * Drives the HoleOpenActivity camera check under Robolectric with two fake cameras: front as id
 * "0" and back as id "1". An unpaid user gets the unlock pop-up and no preview. A paid user with
 * the camera permission gets one AutoFitTextureView. Once its surface is made available,
 * Camera2Helper opens the back camera and a capture session, and pausing closes them. Without the
 * permission, the activity shows an explanation, requests the permission and starts the preview on
 * the next resume.
 */
package com.yb.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.core.AppState;
import com.yb.loc.ui.BuyActivity;
import com.yb.loc.ui.HoleOpenActivity;
import com.yb.loc.util.Camera2Helper;
import com.yb.loc.view.AutoFitTextureView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** Job 7: the camera check, gated by the paid check and the camera permission. */
public class CameraTest extends AppTestBase {

    private ActivityController<HoleOpenActivity> controller;
    private HoleOpenActivity activity;

    @Before
    public void cameras() {
        // The cameras are registered before the activity is set up, so they exist from its first
        // lifecycle call.
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK));
        controller = Robolectric.buildActivity(HoleOpenActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Only LENS_FACING is set, the one characteristic these tests vary.
     */
    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        return characteristics;
    }

    private ViewGroup textureParent() {
        return activity.findViewById(R.id.texture_hole_parent);
    }

    /**
     * Reads a private field of the instance that getInstance returns, since the session and device
     * have no getters.
     */
    private Object field(String name) throws Exception {
        Field field = Camera2Helper.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Camera2Helper.getInstance(app));
    }

    /** Makes the added texture view's surface available and waits for the preview session. */
    private CameraDevice previewRuns() throws Exception {
        // Exactly one preview view must exist. A second click replaces the view rather than
        // stacking another.
        assertEquals(1, textureParent().getChildCount());
        AutoFitTextureView view = (AutoFitTextureView) textureParent().getChildAt(0);
        // Robolectric does not create a surface for the view, so the test attaches one and calls
        // the listener itself, as the platform would once the view is drawn.
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 640, 480);
        // The session is set up through camera callbacks, so the test polls until captureSession
        // is set. Reflection errors become test failures.
        waitFor(() -> {
            try {
                return field("captureSession") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        CameraDevice device = (CameraDevice) field("cameraDevice");
        // Id "1" is the back camera added in cameras().
        assertEquals("1", device.getId());
        return device;
    }

    @Test
    public void unpaidGetsTheUnlockPopUp() {
        activity.findViewById(R.id.tv_open_camera_check).performClick();
        Dialog pop = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_unlock_hole_tips),
                ((TextView) pop.findViewById(R.id.qb_unlock_pop_msg)).getText().toString());
        // No preview view is added before the user pays.
        assertEquals(0, textureParent().getChildCount());
        pop.findViewById(R.id.qb_unlock_pop_button_unlock).performClick();
        assertEquals(BuyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidWithPermissionPreviewsTheBackCameraUntilPaused() throws Exception {
        // Marks the user as paid without the server, so the paid check passes.
        AppState.getInstance().setVipLevel(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.tv_open_camera_check).performClick();
        activity.findViewById(R.id.tv_open_camera_check).performClick(); // replaces the preview, adds none
        CameraDevice device = previewRuns();
        // Pausing must remove the preview view and close the device.
        controller.pause();
        assertEquals(0, textureParent().getChildCount());
        try {
            // A closed CameraDevice throws IllegalStateException here, which is how the test tells
            // that it was closed.
            device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            fail("camera still open");
        } catch (IllegalStateException closed) {
        }
    }

    @Test
    public void withoutPermissionAsksThenPreviewsOnResume() throws Exception {
        AppState.getInstance().setVipLevel(1);
        activity.findViewById(R.id.tv_open_camera_check).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tips_open_camera), shadowOf(alert).getMessage().toString());
        assertEquals(0, textureParent().getChildCount());
        // OK on the explanation leads to the runtime permission request, posted through the main
        // looper.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_hole_tips).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting alone starts nothing. The preview starts on the resume that follows.
        controller.pause().resume();
        assertNotNull(previewRuns());
    }
}
