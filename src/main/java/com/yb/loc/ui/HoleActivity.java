/*
 * Runs a scan screen that lists devices on the local network and nearby Wi-Fi access points, then
 * shows how many were found. On launch it goes to view setup when AppState already holds a token;
 * otherwise it first shows a privacy consent dialog, and accepting that leads to registration in
 * loadConfig and then initViews. Tapping the check button asks for fine location permission, after
 * which startDeviceScan, startWifiScan and the wifiScanOver callback run in that order. Every
 * found item is stored as a DeviceItem in the AppState singleton. A Timer moves the progress bar
 * while scanning, and the Wi-Fi receiver and the timer are both released in wifiScanOver or
 * onDestroy.
 */
package com.yb.loc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.model.DeviceItem;
import com.yb.loc.core.AppState;
import com.yb.loc.core.RequestCallback;
import com.yb.loc.core.ServerApi;
import com.yb.loc.core.devicescan.DeviceInfo;
import com.yb.loc.core.devicescan.DeviceScanManager;
import com.yb.loc.core.devicescan.DeviceScanResult;
import com.yb.loc.core.wifiscan.RouterInfo;
import com.yb.loc.core.wifiscan.WiFiBroadcastReceiver;
import com.yb.loc.core.wifiscan.WiFiScanHandler;
import com.yb.loc.core.wifiscan.WifiScanResult;
import com.yb.loc.util.AppUpdater;
import com.yb.loc.util.AppUtils;
import com.yb.loc.util.DeviceUtils;
import com.yb.loc.util.PrefsHelper;
import com.yb.loc.util.StringUtils;
import com.yb.loc.util.ViewUtils;
import com.yb.loc.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Single-screen flow whose UI fields are bound only in initViews, so every scan and result method
 * assumes initViews has already run.
 */
public class HoleActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
     * onActivityResult instead reacts to this value minus one, 10070.
     */
    private final int requestLocationCode = 10071;
    /**
     * Matched as-is in onRequestPermissionsResult, where it does nothing; onActivityResult reacts
     * to this value minus one, 10080.
     */
    private final int requestSettingsCode = 10081;

    private LinearLayout courseLayout;
    private ImageView optionImage;
    private TextView principleText;

    private ImageView animImage;
    private AnimationDrawable animDrawable;

    private LinearLayout bottomHoleLayout;
    private TextView checkText;

    /**
     * Panel shown during a scan; it replaces bottomHoleLayout, and resultLayout replaces it in
     * turn when showResult runs.
     */
    private LinearLayout checkingLayout;
    private TextView tipText1, tipText2;
    private TextView checkingText;
    private ProgressBar progressBar;
    /**
     * One animation instance shared by both tip texts, so both scroll in step and both stop
     * together on clearAnimation.
     */
    private Animation translateAnim;
    /**
     * Created anew by each startDeviceScan call. It is cancelled and nulled by the timer's own
     * tick (Wi-Fi off, bar at max), by wifiScanOver, or by onDestroy. A null value means no timer
     * is running.
     */
    private Timer progressTimer;

    private LinearLayout resultLayout;
    private TextView countText;
    private TextView getResultText;
    private TextView riskText;

    /**
     * Entry created for this phone at the start of a Wi-Fi-connected scan; the same object is also
     * added to AppState's list.
     */
    private DeviceItem phoneItem;
    /**
     * Set to the last scanned device whose type is 2.
     */
    private DeviceItem routerItem;

    private WifiManager wifiManager;
    private WiFiScanHandler wifiScanHandler;
    /**
     * Non-null only while registered; unregisterWifiReceiver depends on this to avoid
     * unregistering twice.
     */
    private WiFiBroadcastReceiver wifiReceiver = null;

    private Dialog privacyDialog;

    /**
     * Becomes true when a scan starts and false only when the user opens HoleResultActivity; while
     * true, refreshUserState leaves the current panels as they are on resume.
     */
    private boolean isChecking = false;

    private DeviceScanManager deviceScanManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why the title and
        // fullscreen setup come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_hole);

        // A stored token skips consent and registration. Without one, the privacy dialog decides
        // whether setup continues.
        if (AppState.getInstance().hasToken()) {
            initContent(true);
        } else {
            showPrivacyDialog();
        }
    }

    /**
     * With a token, views are set up at once. Otherwise loadConfig registers first and sets the
     * views up when that request finishes. The boolean argument does not change which path is
     * taken.
     */
    private void initContent(boolean android12) {
        if (AppState.getInstance().hasToken()) {
            initViews();
        } else {
            loadConfig();
        }
    }

    /**
     * Starts the scan at once if fine location is granted. If not, and req is true, a confirm
     * dialog offers to request it, with the answer handled in onRequestPermissionsResult. When req
     * is false a missing permission does nothing. Below API 23 permissions are granted at install,
     * so the scan starts directly.
     */
    private void checkLocationPermission(boolean req) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                int mPermission;
                // For apps targeting below 23, Context.checkSelfPermission reports install-time
                // grants. PermissionChecker also consults app-ops, so it shows whether the user
                // revoked access in settings.
                if (info.applicationInfo.targetSdkVersion >= 23) {
                    mPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    mPermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (mPermission == PackageManager.PERMISSION_GRANTED) {
                    startDeviceScan();
                } else {
                    if (req) {
                        ViewUtils.showConfirmDialog(HoleActivity.this, getString(R.string.tips_open_location), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        requestLocationCode);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // empty
            }
        } else {
            startDeviceScan();
        }
    }

    /**
     * Shows a blocking progress dialog, registers through AppState, and loads the user's account
     * fields on success. View setup is placed in onFinished rather than onSuccess, so the screen
     * still gets wired when the error and cancel callbacks, which are empty, are the ones that
     * fire.
     */
    private void loadConfig() {
        CustomProgressDialog.showCustomProgress(this);
        AppState.getInstance().register(new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                fetchUserInfo();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Dismissing here as well as setting up views means the spinner never outlives the
                // request, whatever its outcome.
                CustomProgressDialog.dismissCustomProgress();
                initViews();
            }
        });
    }

    private void showLocationTip(final String tipText) {
    }

    /**
     * Binds every field the scan and result methods use and wires the buttons. refreshUserState
     * null-checks the layouts because onResume can run before this method, while the privacy
     * dialog or the registration request is still pending.
     */
    private void initViews() {
        optionImage = findViewById(R.id.img_hole_option);
        optionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HoleActivity.this, HoleOptionActivity.class);
                startActivity(i);
            }
        });

        courseLayout = findViewById(R.id.ll_see_hole_course);
        courseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HoleActivity.this, WebActivity.class);
                i.putExtra("title", HoleActivity.this.getString(R.string.text_hole_course_show));
                i.putExtra("url", ServerApi.getInstance(HoleActivity.this).blackCourseUrl);
                startActivity(i);
            }
        });
        principleText = findViewById(R.id.tv_hole_principle);
        // The principle link appears only when AppState reports isWpEnabled; otherwise it is
        // removed from layout with GONE.
        if (AppState.getInstance().isWpEnabled()) {
            principleText.setVisibility(View.VISIBLE);
            principleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Dialog mDlg = new Dialog(HoleActivity.this);
                        View rootView = View.inflate(HoleActivity.this, R.layout.custom_alert_dlg, null);
                        ImageView icon = rootView.findViewById(R.id.custom_dlg_icon);
                        TextView alertTitle = rootView.findViewById(R.id.custom_dlg_title);
                        TextView alertMsg = rootView.findViewById(R.id.custom_dlg_message);
                        TextView positiveTitle = rootView.findViewById(R.id.custom_dlg_positive);
                        icon.setImageResource(R.mipmap.ic_launcher);
                        alertTitle.setText(HoleActivity.this.getString(R.string.text_principle_tip));
                        alertMsg.setText(HoleActivity.this.getString(R.string.text_principle_content));
                        positiveTitle.setText(HoleActivity.this.getString(R.string.text_confirm));
                        positiveTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mDlg != null) {
                                    try {
                                        mDlg.dismiss();
                                    } catch (Exception e) {
                                        // empty
                                    }
                                }
                            }
                        });
                        mDlg.setContentView(rootView);
                        Window dialogWindow = mDlg.getWindow();
                        if (dialogWindow != null) {
                            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                            Display d = dialogWindow.getWindowManager().getDefaultDisplay();
                            WindowManager.LayoutParams p = dialogWindow.getAttributes();
                            // The dialog is 89% of the display width, so a 1080-pixel-wide display
                            // gives (int)(1080 * 0.89) = 961 pixels. The height wraps the content.
                            p.width = (int) (d.getWidth() * 0.89);
                            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            dialogWindow.setAttributes(p);
                            dialogWindow.setGravity(Gravity.CENTER);
                        }
                        mDlg.setCancelable(true);
                        // Back can close the dialog, but taps outside it cannot.
                        mDlg.setCanceledOnTouchOutside(false);
                        mDlg.show();
                    } catch (Exception e) {
                        // empty
                    }
                }
            });
        } else {
            principleText.setVisibility(View.GONE);
        }

        animImage = findViewById(R.id.img_anim_hole);
        // The cast relies on the layout giving this ImageView an AnimationDrawable source; any
        // other drawable type throws ClassCastException here.
        animDrawable = (AnimationDrawable) animImage.getDrawable();
        animDrawable.start();

        bottomHoleLayout = findViewById(R.id.bottom_hole);
        checkText = findViewById(R.id.tv_hole_check);

        checkingLayout = findViewById(R.id.bottom_hole_checking);

        tipText1 = findViewById(R.id.tv_tip_hole_anim1);
        tipText2 = findViewById(R.id.tv_tip_hole_anim2);

        checkingText = findViewById(R.id.tv_hole_checking);
        progressBar = findViewById(R.id.progressBar_hole_checking);
        // Math.random() is in [0, 1), so inc is 50 to 99 and the bar's maximum is 305 to 354. At 2
        // per 100 ms tick, a maximum of 305 takes about 153 ticks, roughly 15 seconds, if nothing
        // else advances the bar.
        int inc = (int) ((Math.random() * 50) + 50);
        progressBar.setMax(255 + inc);

        resultLayout = findViewById(R.id.bottom_hole_result);
        countText = findViewById(R.id.tv_tip_hole_cnt);
        getResultText = findViewById(R.id.tv_hole_get_result);
        riskText = findViewById(R.id.tv_hole_risk_tips);

        float density = getResources().getDisplayMetrics().density;
        // 800 dp converted to pixels, so a density of 3 gives 2400 px. The tip texts slide up by
        // that distance every 100 ms and repeat until showResult clears the animation.
        float dist = 800 * density;
        translateAnim = new TranslateAnimation(0, 0, 0, -dist);
        translateAnim.setDuration(100);
        translateAnim.setRepeatCount(Animation.INFINITE);
        translateAnim.setInterpolator(new LinearInterpolator());

        checkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true allows the permission prompt. The onActivityResult path passes
                // false so it re-checks without prompting again.
                checkLocationPermission(true);
            }
        });

        AppUpdater.checkForUpdate(this, true);
    }

    /**
     * Starts one check and switches the UI into scanning mode. With Wi-Fi connected, the device
     * scan runs first, and its deviceScanOver callback chains into startWifiScan. Without Wi-Fi,
     * the device scan is skipped and the Wi-Fi scan starts immediately. Either way the hole list
     * in AppState is cleared first, so results never pile up across repeated checks.
     */
    private void startDeviceScan() {
        if (AppUtils.isWifiConnected(this)) {
            AppState.getInstance().clearHoles();
            deviceScanManager = new DeviceScanManager();
            deviceScanManager.startScan(getApplicationContext(), new DeviceScanResult() {
                @Override
                public void deviceScanResult(DeviceInfo info) {
                    DeviceItem mItem = new DeviceItem();
                    mItem.setType(info.mType);
                    mItem.setAddress(info.mIp);
                    mItem.setMac(info.mMac);
                    if (StringUtils.isNotEmpty(info.mManufacturer)) {
                        mItem.setSubtitle(info.mManufacturer);
                    }
                    if (StringUtils.isNotEmpty(info.mDeviceName)) {
                        mItem.setName(info.mDeviceName);
                    }
                    // Maps scan types to icon and label: 2 is router, 0 is hole icon, 4 is
                    // printer, and anything else gets the phone icon with the text_seem_hole
                    // label. For example, type 3 falls into the last branch.
                    if (2 == info.mType) {
                        mItem.setIconRes(R.drawable.icon_router);
                        mItem.setLabel(HoleActivity.this.getResources().getString(R.string.text_my_router));
                        // Only the router entry is kept in a field; every entry, router included,
                        // also goes into AppState through addHole below.
                        routerItem = mItem;
                    } else if (info.mType == 0) {
                        mItem.setIconRes(R.drawable.icon_hole);
                        mItem.setLabel(HoleActivity.this.getResources().getString(
                                R.string.text_seem_hole_like));
                    } else if (4 == info.mType) {
                        mItem.setIconRes(R.drawable.icon_printer);
                        mItem.setLabel(HoleActivity.this.getResources().getString(R.string.text_printer));
                    } else {
                        mItem.setIconRes(R.drawable.icon_phone);
                        mItem.setLabel(HoleActivity.this.getResources().getString(R.string.text_seem_hole));
                    }
                    AppState.getInstance().addHole(mItem);
                }

                @Override
                public void deviceScanProgress(String ip, int total) {
                    int i = progressBar.getProgress();
                    // Both tip texts are cleared whenever the current progress value is a multiple
                    // of 10, such as 0, 10 or 20. This keeps the scrolling text from growing
                    // without limit. Because the timer adds 2 per tick, whether a clear happens
                    // depends on when this callback runs.
                    if (i % 10 == 0) {
                        tipText1.setText("");
                        tipText2.setText("");
                    }
                    String code = AppUtils.randomUpperCode();
                    // Each line is the IP, a random uppercase code, then the IP again. The same
                    // line is appended to both tip texts, with a newline only when the text is not
                    // empty.
                    String tipTitle = ip + " " + code + " " + ip;
                    String devText = tipText1.getText().toString();
                    if (devText.length() == 0) {
                        devText += tipTitle;
                    } else {
                        devText += ("\n" + tipTitle);
                    }
                    tipText1.setText(devText);

                    String devText2 = tipText2.getText().toString();
                    if (devText2.length() == 0) {
                        devText2 += tipTitle;
                    } else {
                        devText2 += ("\n" + tipTitle);
                    }
                    tipText2.setText(devText2);
                }

                @Override
                public void deviceScanOver() {
                    // The Wi-Fi scan begins only after the device scan reports completion, so the
                    // two scans never overlap on this path.
                    startWifiScan();
                }
            });

            String localHost = DeviceUtils.getLocalIp();
            String macAddress = DeviceUtils.getMacAddress(this);
            DeviceItem pItem = new DeviceItem();
            // The local phone is always added as type 1, using the local IP and MAC plus the
            // build's manufacturer and model. This happens right after the device scan starts, not
            // when it ends.
            pItem.setType(1);
            pItem.setIconRes(R.drawable.icon_phone);
            pItem.setAddress(localHost);
            pItem.setLabel(getResources().getString(R.string.text_my_phone));
            pItem.setMac(macAddress);
            pItem.setSubtitle(Build.MANUFACTURER);
            pItem.setName(Build.MODEL);
            phoneItem = pItem;
            AppState.getInstance().addHole(pItem);

            // The subnet prefix comes from the local IP and is passed to addFakeHoles when
            // AppState reports isSupported as false.
            String subnetPrefix = AppUtils.getSubnetPrefix(localHost);
            boolean isSupported = AppState.getInstance().isSupported();
            if (!isSupported) {
                AppState.getInstance().addFakeHoles(subnetPrefix);
            }
        } else {
            AppState.getInstance().clearHoles();
            boolean isSupported = AppState.getInstance().isSupported();
            if (!isSupported) {
                // Without Wi-Fi there is no local IP, so a sample prefix from string resources is
                // passed instead.
                AppState.getInstance().addFakeHoles(getString(R.string.text_addr_pre_sample));
            }
            startWifiScan();
        }

        // Runs on both branches: it marks the check as running, swaps the start panel for the
        // scanning panel, starts the scroll animation, and resets the bar to 0 before the timer
        // starts.
        isChecking = true;
        bottomHoleLayout.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.VISIBLE);
        tipText1.startAnimation(translateAnim);
        tipText2.startAnimation(translateAnim);
        progressBar.setProgress(0);
        progressTimer = new Timer();
        // The first tick comes after 1 ms and then every 100 ms on the Timer's own thread. Each
        // tick posts its work to the UI thread, because views can only be changed there.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        progressBar.incrementProgressBy(2);
                        int passed = progressBar.getProgress();
                        // Percent is computed on floats and then truncated. With a max of 300 and
                        // 150 passed, the result is 50. With a max of 305 and 4 passed, it is
                        // 1.31, which truncates to 1.
                        int percent = (int) (((float) passed / progressBar.getMax()) * 100);
                        // The status text stays unchanged until the value truncates to at least 2.
                        // With a max of 305, that first happens at progress 8.
                        if (percent > 1) {
                            synchronized (checkingText) {
                                checkingText.setText(getString(R.string.text_hole_check_ing) + percent + "%");
                            }
                        }
                        // Only when Wi-Fi is off does the timer fill the tip texts itself, using
                        // random addresses, and stop itself at the maximum. With Wi-Fi connected,
                        // the bar stops at its maximum and the timer keeps ticking until
                        // wifiScanOver cancels it.
                        if (!AppUtils.isWifiConnected(HoleActivity.this)) {
                            // 没有使用wifi
                            if (passed % 10 == 0) {
                                tipText1.setText("");
                                tipText2.setText("");
                            }
                            String code = AppUtils.randomUpperCode();
                            String address = AppUtils.getRandomAddress(HoleActivity.this);
                            String tipTitle = address + " " + code + " " + address;
                            String devText = tipText1.getText().toString();
                            if (devText.length() == 0) {
                                devText += tipTitle;
                            } else {
                                devText += ("\n" + tipTitle);
                            }
                            tipText1.setText(devText);

                            String devText2 = tipText2.getText().toString();
                            if (devText2.length() == 0) {
                                devText2 += tipTitle;
                            } else {
                                devText2 += ("\n" + tipTitle);
                            }
                            tipText2.setText(devText2);

                            // ProgressBar clamps progress to its maximum, so this equality is
                            // reached even when the maximum is odd and the step is 2.
                            if (progressBar.getProgress() == progressBar.getMax()) {
                                // check over
                                if (progressTimer != null) {
                                    synchronized (progressTimer) {
                                        progressTimer.cancel();
                                        progressTimer = null;
                                        try {
                                            ViewUtils.showMessage(HoleActivity.this, getString(R.string.text_hole_result_ing));
                                        } catch (Exception e) {
                                            // empty
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }, 1, 100);
    }

    /**
     * Sorts AppState's list and shows the result panel. If the list is empty, nothing changes and
     * the scanning panel stays visible. Called only from wifiScanOver, after the bar has been
     * filled and the timer stopped.
     */
    private void showResult() {
        AppState.getInstance().sortHoles();
        if (!AppState.getInstance().getHoles().isEmpty()) {
            tipText1.setText("");
            tipText2.setText("");
            tipText1.clearAnimation();
            tipText2.clearAnimation();
            try {
                // Dismissal is wrapped in try because no custom progress dialog may be showing at
                // this point.
                CustomProgressDialog.dismissCustomProgress();
            } catch (Exception e) {
                // empty
            }
            bottomHoleLayout.setVisibility(View.GONE);
            checkingLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);

            int goodCnt = AppState.getInstance().countGoodHoles();
            int cnt = AppState.getInstance().getHoleCount();
            countText.setText(String.valueOf(cnt));
            boolean vipState = AppState.getInstance().isSupported();
            if (!vipState) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // MaskFilter spans are not drawn on hardware-accelerated views, so the count
                    // view needs a software layer for the blur to appear.
                    countText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                SpannableString ss = new SpannableString(String.valueOf(cnt));
                // Blur radius 50 covers the whole count text, so the number cannot be read when
                // isSupported is false.
                MaskFilterSpan maskFilterSpan = new MaskFilterSpan(new BlurMaskFilter(50, BlurMaskFilter.Blur.NORMAL));
                ss.setSpan(maskFilterSpan, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                countText.setText(ss);
            }
            // goodCnt comes from countGoodHoles, while the displayed count comes from
            // getHoleCount; only a positive goodCnt turns the count and risk text red.
            if (goodCnt > 0) {
                countText.setTextColor(Color.RED);
                SpannableString ss = new SpannableString(getResources().getString(R.string.text_hole_high_risk));
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                // Colors characters at indices 3 to 6 of the high-risk string. The string must be
                // at least 7 characters long, or setSpan throws.
                ss.setSpan(foregroundColorSpan, 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                riskText.setText(ss);
            } else {
                riskText.setText(getString(R.string.text_hole_no_risk));
            }

            // The listener is set again on each showResult call, replacing the previous one, so
            // only one handler is ever attached.
            getResultText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Support state is re-read at click time, because fetchUserInfo runs on every
                    // onResume and may have changed it, for example after returning from
                    // BuyActivity.
                    final boolean vipState = AppState.getInstance().isSupported();
                    if (vipState) {
                        Intent intent = new Intent(HoleActivity.this, HoleResultActivity.class);
                        startActivity(intent);
                        // Clearing the flag here lets the next onResume, after HoleResultActivity
                        // closes, reset the screen to the start panel.
                        isChecking = false;
                    } else {
                        View container = LayoutInflater.from(HoleActivity.this).inflate(R.layout.yb_unlock_pop, null);
                        final Dialog unLockDlg = new Dialog(HoleActivity.this);
                        TextView tips = container.findViewById(R.id.qb_unlock_pop_msg);
                        tips.setText(HoleActivity.this.getResources().getString(R.string.text_unlock_camera_tips));
                        Button ok = container.findViewById(R.id.qb_unlock_pop_button_unlock);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(HoleActivity.this, BuyActivity.class);
                                startActivity(i);
                            }
                        });
                        Button cancel = container.findViewById(R.id.qb_unlock_pop_button_cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (unLockDlg != null) {
                                    try {
                                        unLockDlg.dismiss();
                                    } catch (Exception e) {
                                        // empty
                                    }
                                }
                            }
                        });
                        final TextView seeCourse = container.findViewById(R.id.tv_go_see_course);
                        try {
                            // Underlining is done on the paint, and postInvalidate forces a redraw
                            // so the change shows.
                            seeCourse.getPaint().setUnderlineText(true);
                            seeCourse.getPaint().setAntiAlias(true);
                            seeCourse.postInvalidate();
                        } catch (Exception e) {
                            // empty
                        }
                        seeCourse.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(HoleActivity.this, WebActivity.class);
                                i.putExtra("title", HoleActivity.this.getString(R.string.text_hole_course_show));
                                i.putExtra("url", ServerApi.getInstance(HoleActivity.this).blackCourseUrl);
                                startActivity(i);
                            }
                        });
                        unLockDlg.setContentView(container);
                        Window dialogWindow = unLockDlg.getWindow();
                        if (dialogWindow != null) {
                            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                            WindowManager.LayoutParams p = dialogWindow.getAttributes();
                            p.width = WindowManager.LayoutParams.MATCH_PARENT;
                            p.height = WindowManager.LayoutParams.MATCH_PARENT;
                            dialogWindow.setAttributes(p);
                            dialogWindow.setGravity(Gravity.CENTER);
                        }
                        // The unlock dialog fills the screen and closes with back or cancel, not
                        // with an outside tap; the unlock button opens BuyActivity and leaves the
                        // dialog open.
                        unLockDlg.setCancelable(true);
                        unLockDlg.setCanceledOnTouchOutside(false);
                        unLockDlg.show();
                    }
                }
            });
        }
    }

    /**
     * Builds the scan handler first, because the broadcast receiver is constructed around it. The
     * receiver is then registered for scan-result broadcasts and a scan is started, and results
     * come back through the handler's callbacks. Wi-Fi is switched on if it was off, since
     * scanning needs it. If no WifiManager is available, no receiver is registered and no scan
     * starts.
     */
    private void startWifiScan() {
        wifiScanHandler = new WiFiScanHandler(new WifiScanResult() {
            @Override
            public void wifiScanProgress(final String ssid) {
                // The progress check and clearing run in the callback itself; only the append
                // below is posted to the UI thread.
                int i = progressBar.getProgress();
                if (i % 10 == 0) {
                    tipText1.setText("");
                    tipText2.setText("");
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String code = AppUtils.randomUpperCode();
                        // Same line format as the device scan: SSID, random code, SSID again,
                        // appended to both tip texts.
                        String tipTitle = ssid + " " + code + " " + ssid;
                        String devText = tipText1.getText().toString();
                        if (devText.length() == 0) {
                            devText += tipTitle;
                        } else {
                            devText += ("\n" + tipTitle);
                        }
                        tipText1.setText(devText);

                        String devText2 = tipText2.getText().toString();
                        if (devText2.length() == 0) {
                            devText2 += tipTitle;
                        } else {
                            devText2 += ("\n" + tipTitle);
                        }
                        tipText2.setText(devText2);
                    }
                });
            }

            @SuppressWarnings("deprecation")
            @Override
            public void wifiScanOver() {
                // 将路由器信息存入到Holes列表中
                List<RouterInfo> routerList = AppState.getInstance().getRouters();
                // Each router AppState collected becomes a selected DeviceItem added to the same
                // list as the network devices, so showResult counts and sorts both kinds together.
                if (!routerList.isEmpty()) {
                    int len = routerList.size();
                    for (int i = 0; i < len; i++) {
                        RouterInfo rInfo = routerList.get(i);
                        DeviceItem mItem = new DeviceItem();
                        mItem.setSelected(true);
                        String name = rInfo.mSsid;
                        // An SSID containing "cms" in any case, or longer than 25 characters, is
                        // filed as type 0 with the hole icon. For example, "Home_CMS_01" and any
                        // 26-character name become type 0, while "MyHome" becomes type 5, Wi-Fi.
                        if ((StringUtils.isNotEmpty(name) && name.toLowerCase().contains("cms")) || name.length() > 25) {
                            mItem.setType(0);
                            mItem.setIconRes(R.drawable.icon_hole);
                            mItem.setLabel(HoleActivity.this.getResources().getString(R.string.text_seem_hole_like));
                        } else {
                            mItem.setType(5);
                            mItem.setIconRes(R.drawable.icon_wifi);
                            mItem.setLabel(HoleActivity.this.getResources().getString(R.string.text_wifi));
                        }
                        // Access points have no IP here, so the MAC fills both the address and MAC
                        // fields.
                        mItem.setAddress(rInfo.mMac);
                        mItem.setMac(rInfo.mMac);
                        mItem.setName(rInfo.mSsid);
                        // The subtitle is the localized strength label followed by the raw
                        // mStrength value.
                        mItem.setSubtitle(HoleActivity.this.getString(R.string.text_strength) + rInfo.mStrength);
                        AppState.getInstance().addHole(mItem);
                    }
                }

                runOnUiThread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        // Fills the bar one step at a time within a single UI-thread run, so it
                        // jumps to 100% on screen. For example, a max of 320 at progress 200 takes
                        // 120 steps, ending at 100 percent.
                        for (; ; ) {
                            if (progressBar.getProgress() >= progressBar.getMax()) {
                                break;
                            }
                            progressBar.incrementProgressBy(1);
                            int passed = progressBar.getProgress();
                            int percent = (int) (((float) passed / progressBar.getMax()) * 100);
                            if (percent > 1) {
                                synchronized (checkingText) {
                                    checkingText.setText(getString(R.string.text_hole_check_ing) + percent + "%");
                                }
                            }
                            if (progressBar.getProgress() == progressBar.getMax()) {
                                break;
                            }
                        }
                        // Stops the timer so later ticks cannot change the bar, and shows the
                        // finishing message only if this call is the one that stops it.
                        if (progressTimer != null) {
                            synchronized (progressTimer) {
                                progressTimer.cancel();
                                progressTimer = null;
                                try {
                                    ViewUtils.showMessage(HoleActivity.this, getString(R.string.text_hole_result_ing));
                                } catch (Exception e) {
                                    // empty
                                }

                            }
                        }

                        // Unregisters before showing results so later scan broadcasts cannot call
                        // wifiScanOver again and add duplicate routers.
                        unregisterWifiReceiver();
                        showResult();
                    }
                });
            }
        });
        wifiManager = DeviceUtils.getWifiManager(getApplicationContext());
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            wifiReceiver = new WiFiBroadcastReceiver(wifiManager, wifiScanHandler);
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(wifiReceiver, intentFilter);
            wifiManager.startScan();
        }
    }

    /**
     * Safe to call repeatedly: the null check skips a second call, and any exception from
     * unregisterReceiver, such as when not registered, is swallowed.
     */
    private void unregisterWifiReceiver() {
        try {
            if (wifiReceiver != null) {
                HoleActivity.this.unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }
        } catch (Exception e) {
            // empty
        }
    }

    /**
     * Runs on every onResume. When no check is in progress it restores the start panel, and it
     * always reloads the account fields from the server.
     */
    private void refreshUserState() {
        if (!isChecking) {
            if (bottomHoleLayout != null) {
                bottomHoleLayout.setVisibility(View.VISIBLE);
            }
            if (checkingLayout != null) {
                checkingLayout.setVisibility(View.GONE);
            }
            if (resultLayout != null) {
                resultLayout.setVisibility(View.GONE);
            }
        }
        fetchUserInfo();
    }

    /**
     * Sends the token as uid and copies account fields into AppState only when the reply's "r" is
     * 0. A missing required key throws JSONException, which abandons the remaining fields; updates
     * already made stay in place. Errors, cancellation and an empty reply leave AppState
     * unchanged.
     */
    private void fetchUserInfo() {
        Map<String, String> map = new HashMap<>();
        String userId = AppState.getInstance().getToken();
        map.put("uid", userId);
        ServerApi.getInstance(this).fetchMine(map, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (StringUtils.isNotEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("r")) {
                            int role = jsonObject.getInt("r");
                            if (0 == role) {
                                AppState.getInstance().setFriendUid(jsonObject.getString("fuid"));
                                String payType = jsonObject.getString("pay_type");
                                AppState.getInstance().setPayType(payType);
                                // "rfa" is read only when "rff" is present, and it must then also
                                // be present.
                                if (jsonObject.has("rff")) {
                                    int scanMode = jsonObject.getInt("rff");
                                    AppState.getInstance().setScanMode(scanMode);
                                    int scanCount = jsonObject.getInt("rfa");
                                    AppState.getInstance().setScanCount(scanCount);
                                }
                                int vip = jsonObject.getInt("vip");
                                // Only vip values 0 and 1 are stored; any other value leaves the
                                // stored level and the subscription fields unchanged.
                                if (1 == vip) {
                                    AppState.getInstance().setVipLevel(vip);
                                } else if (0 == vip) {
                                    AppState.getInstance().setVipLevel(vip);
                                    // Subscription details are read only when both "sub_type" and
                                    // "sub_expire" exist. In that case "sub_expire_str" and
                                    // "is_sub_expire" are also required, and "sub_expire_str" is
                                    // stored through setAppName.
                                    if (jsonObject.has("sub_type") && jsonObject.has("sub_expire")) {
                                        String tag = jsonObject.getString("sub_type");
                                        int flag = jsonObject.getInt("sub_expire");
                                        AppState.getInstance().setTag(tag);
                                        AppState.getInstance().setFlag(flag);
                                        AppState.getInstance().setAppName(jsonObject.getString("sub_expire_str"));
                                        AppState.getInstance().setReady(jsonObject.getInt("is_sub_expire"));
                                        if (jsonObject.has("sub_type_val") && jsonObject.has("sub_type_desc")) {
                                            int limit = jsonObject.getInt("sub_type_val");
                                            String desc = jsonObject.getString("sub_type_desc");
                                            AppState.getInstance().setLimit(limit);
                                            AppState.getInstance().setBindCode(desc);
                                        }
                                    }
                                    if (jsonObject.has("binfo")) {
                                        String packageName = jsonObject.getString("binfo");
                                        // An empty "binfo" value is ignored, so it never
                                        // overwrites a previously stored one.
                                        if (StringUtils.isNotEmpty(packageName)) {
                                            AppState.getInstance().setBinfo(packageName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // empty
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * If the stored "agree_privacy" flag is set, setup continues at once. Otherwise any earlier
     * dialog is closed and dropped, and a new full-screen consent dialog is built. Setup continues
     * only from the confirm button, which saves the flag first, so consent is asked once per
     * install.
     */
    private void showPrivacyDialog() {
        boolean agree = PrefsHelper.getBoolean(this, "agree_privacy");
        if (!agree) {
            if (privacyDialog != null && privacyDialog.isShowing()) {
                try {
                    privacyDialog.dismiss();
                } catch (Exception e) {
                    // empty
                }
            }
            if (privacyDialog != null) {
                privacyDialog = null;
            }
            View container = LayoutInflater.from(this).inflate(R.layout.dlg_privacy_tips, null);
            privacyDialog = new Dialog(this);
            TextView privacyTips = container.findViewById(R.id.tv_privacy_tips_content);
            // The policy text can be longer than the dialog, so it is made scrollable inside its
            // TextView.
            privacyTips.setMovementMethod(ScrollingMovementMethod.getInstance());
            TextView toAgree = container.findViewById(R.id.tv_to_agreement);
            toAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(HoleActivity.this, WebActivity.class);
                    i.putExtra("title", getString(R.string.text_user_agreement));
                    i.putExtra("url", ServerApi.getInstance(HoleActivity.this).userAgreementUrl);
                    startActivity(i);
                }
            });
            TextView toPrivacy = container.findViewById(R.id.tv_to_privacy);
            toPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(HoleActivity.this, WebActivity.class);
                    i.putExtra("title", getString(R.string.text_privacy_policy));
                    i.putExtra("url", ServerApi.getInstance(HoleActivity.this).privacyUrl);
                    startActivity(i);
                }
            });
            ImageView closeImg = container.findViewById(R.id.iv_button_tips_close);
            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (privacyDialog != null) {
                        try {
                            privacyDialog.dismiss();
                        } catch (Exception e) {
                            // empty
                        }
                    }
                }
            });
            TextView cancelText = container.findViewById(R.id.tv_privacy_button_cancel);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining sends the whole task to the background without finishing, so the
                    // dialog is still showing when the user returns.
                    moveTaskToBack(true);
                }
            });
            TextView confirmText = container.findViewById(R.id.tv_privacy_button_confirm);
            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is saved before setup continues, so a crash during setup does not
                    // bring the dialog back.
                    PrefsHelper.saveBoolean(HoleActivity.this, "agree_privacy", true);
                    if (privacyDialog != null) {
                        try {
                            privacyDialog.dismiss();
                        } catch (Exception e) {
                            // empty
                        }
                    }
                    initContent(true);
                }
            });
            privacyDialog.setContentView(container);
            Window dialogWindow = privacyDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams p = dialogWindow.getAttributes();
                p.width = WindowManager.LayoutParams.MATCH_PARENT;
                p.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialogWindow.setAttributes(p);
                dialogWindow.setGravity(Gravity.CENTER);
            }
            privacyDialog.setCancelable(true);
            privacyDialog.setCanceledOnTouchOutside(false);
            privacyDialog.show();
        } else {
            initContent(true);
        }
    }

    /**
     * Stores the new intent so later getIntent calls return it rather than the one that first
     * started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases the receiver and the timer so neither keeps posting work to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterWifiReceiver();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Back sends the task to the background instead of finishing, so scan state and results
     * survive, and returning true consumes the key. Other keys follow the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isIntercept = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            moveTaskToBack(true);
        } else {
            isIntercept = super.onKeyDown(keyCode, event);
        }
        return isIntercept;
    }

    /**
     * Refreshing on each resume lets the screen and account state catch up after BuyActivity,
     * HoleResultActivity or a web page closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshUserState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Matches request codes one below the declared constants, 10080 and 10070. The location case
     * re-checks permission with prompting off, so the scan starts only if access has since been
     * granted.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestSettingsCode - 1 == requestCode) {
            initContent(false);
        } else if (requestLocationCode - 1 == requestCode) {
            checkLocationPermission(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant starts the scan. A denial builds the location label followed by a comma and passes
     * it to showLocationTip. An empty result array, as when the request is interrupted, passes an
     * empty string.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case requestLocationCode:
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDeviceScan();
                } else {
                    String tips = "";
                    if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        tips = (tips + getString(R.string.str_location)) + ",";
                    }
                    showLocationTip(tips);
                }
                break;
            // The settings code gets no handling here and is not passed to the superclass.
            case requestSettingsCode:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
