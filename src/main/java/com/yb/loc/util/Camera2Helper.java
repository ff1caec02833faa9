/*
 * Keeps one application-wide Camera2 preview. bindTexture detaches any previous view through pause
 * and opens the camera once the view's surface exists. openCamera picks the back camera, sizes the
 * preview and opens the device on a lazily started background HandlerThread; the device callback
 * then builds a one-surface capture session with a repeating preview request. pause closes session
 * and device and clears the view, and the open and configure callbacks check that state, so a late
 * callback after a pause closes what it received. release also stops the thread and drops the
 * singleton, so the next getInstance builds a fresh one.
 */
package com.yb.loc.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.yb.loc.view.AutoFitTextureView;

import java.util.Collections;

/**
 * Camera2 preview (API 21 and above): opens the back camera, or the first camera when none faces
 * back, and shows its preview on an AutoFitTextureView. Camera callbacks run on a background
 * HandlerThread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Helper {

    private static final String TAG = "Camera2Helper";

    /**
     * Cleared by release, so the next getInstance starts over.
     */
    private static Camera2Helper instance;

    /**
     * The application context, so the static instance does not keep an activity alive.
     */
    private final Context context;

    /**
     * Started by the first openCamera and reused across pauses; only release stops it.
     */
    private HandlerThread backgroundThread;

    private Handler backgroundHandler;

    /**
     * Non-null while a view is bound. Null after pause, which is the signal the callbacks check.
     */
    private AutoFitTextureView textureView;

    /**
     * Chosen in openCamera; startPreview sizes the texture buffer from it.
     */
    private Size previewSize;

    private CameraDevice cameraDevice;

    private CameraCaptureSession captureSession;

    private Camera2Helper(Context context) {
        this.context = context;
    }

    public static synchronized Camera2Helper getInstance(Context context) {
        if (instance == null) {
            instance = new Camera2Helper(context.getApplicationContext());
        }
        return instance;
    }

    /** Shows the preview on view, opening the camera once its surface texture is available. */
    public void bindTexture(final AutoFitTextureView view) {
        // Closes any earlier camera first, so switching views never leaves two devices open.
        pause();
        textureView = view;
        if (view.isAvailable()) {
            openCamera(view.getWidth(), view.getHeight());
        } else {
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Ignores the event if another view has been bound, or pause has run, since
                    // this listener was set.
                    if (textureView == view) {
                        openCamera(width, height);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    /** Closes the session and the camera. */
    public synchronized void pause() {
        // Cleared first, so an onOpened still in flight sees null and closes its camera.
        textureView = null;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /** Pauses, ends the background thread and drops the instance. */
    public void release() {
        pause();
        if (backgroundThread != null) {
            // quitSafely lets the callbacks already queued run before the thread ends.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
        // Locks the class as getInstance does, so a concurrent getInstance cannot hand out this
        // instance while it is being dropped.
        synchronized (Camera2Helper.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera(int width, int height) {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("Camera2Helper");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            // With no camera, it returns with nothing opened.
            if (ids.length == 0) {
                return;
            }
            // Falls back to the first id when no camera reports LENS_FACING_BACK; a null facing is
            // skipped.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // With no size list, the view's own width and height are used.
            previewSize = choosePreviewSize(map == null ? null : map.getOutputSizes(SurfaceTexture.class), width, height);
            // Camera sizes are landscape, so the ratio is turned for a portrait screen.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            } else {
                // In portrait, a 1920x1080 preview asks the view for a 1080:1920 ratio.
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }
            // The result arrives at stateCallback on the background thread.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.w(TAG, "cannot open the camera", e);
        }
    }

    /** The largest size within 1920x1080, the largest preview size that Camera2 guarantees. */
    private static Size choosePreviewSize(Size[] sizes, int width, int height) {
        if (sizes == null || sizes.length == 0) {
            return new Size(width, height);
        }
        Size best = null;
        for (Size size : sizes) {
            // Both limits are checked separately, so a 1080x1920 size is skipped. Among the sizes
            // that fit, the larger area wins: 1920x1080 (2073600) beats 1280x720 (921600), while
            // 2560x1440 is skipped.
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080
                    && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        // When no size fits, the first listed size is used however large it is.
        return best != null ? best : sizes[0];
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Locks the helper as pause does, so the check and the assignment cannot interleave
            // with a pause.
            synchronized (Camera2Helper.this) {
                // Paused while the camera was opening.
                if (textureView == null) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                // Runs while the lock is held, so textureView and cameraDevice stay set while the
                // session is requested.
                startPreview();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // closeCamera clears the field only if it still holds this camera, so a newer device
            // opened since then is kept.
            closeCamera(camera);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.w(TAG, "camera error " + error);
            closeCamera(camera);
        }
    };

    private synchronized void closeCamera(CameraDevice camera) {
        camera.close();
        if (cameraDevice == camera) {
            cameraDevice = null;
        }
    }

    /**
     * Called from onOpened while the helper lock is held, with textureView and cameraDevice set.
     */
    private void startPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Sizes the buffer to the chosen preview size; the view then scales it to the ratio
            // set in openCamera.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // The session's only output is this surface, and its callbacks arrive on the
            // background thread.
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (Camera2Helper.this) {
                        // A pause or disconnect since the request means the session is closed
                        // instead of kept.
                        if (cameraDevice == null) {
                            session.close();
                            return;
                        }
                        captureSession = session;
                        try {
                            // No capture callback is given: frames go only to the surface,
                            // repeating until the session closes.
                            session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                        } catch (CameraAccessException e) {
                            Log.w(TAG, "cannot start the preview", e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Only logged; the device stays open without a preview until pause.
                    Log.w(TAG, "preview session not configured");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.w(TAG, "cannot start the preview", e);
        }
    }
}
