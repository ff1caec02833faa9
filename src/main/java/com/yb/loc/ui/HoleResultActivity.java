/*
 * Lists nearby devices held in AppState and keeps scanning Wi-Fi so the list stays current, then
 * lets the user track one access point by its MAC in a full-screen beep dialog. The chain runs
 * startWifiScan, then the receiver, then wifiScanOver, which turns each RouterInfo into a
 * DeviceItem, re-sorts, refreshes the adapter and starts the next scan. Tapping a Wi-Fi row opens
 * showBeepDialog and calls updateSignal, which starts a repeating message-11 loop on the handler
 * that beeps and blinks the LED. The pace of the loop comes from refreshDelay. The dialog and the
 * loop share selectedMac, handlerScheduled, refreshDelay, ledOn and the dialog's views, and
 * cancelling the dialog stops the loop.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fkb.take.R;
import com.yb.loc.core.AppState;
import com.yb.loc.core.wifiscan.BeepPlayer;
import com.yb.loc.core.wifiscan.RouterInfo;
import com.yb.loc.core.wifiscan.SignalMeterView;
import com.yb.loc.core.wifiscan.WiFiBroadcastReceiver;
import com.yb.loc.core.wifiscan.WiFiScanHandler;
import com.yb.loc.core.wifiscan.WifiScanResult;
import com.yb.loc.model.DeviceItem;
import com.yb.loc.util.DeviceUtils;
import com.yb.loc.util.PrefsHelper;
import com.yb.loc.util.StringUtils;
import com.yb.loc.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 孔洞扫描结果Activity
 */
public class HoleResultActivity extends Activity {
    private LinearLayout backLayout;
    private TextView openHoleButton;

    private WifiManager wifiManager;
    private WiFiBroadcastReceiver wifiReceiver = null;
    private WiFiScanHandler scanHandler;

    private RecyclerView holeRecyclerView;
    private HoleAdapter adapter;

    /**
     * MAC of the access point followed in the beep dialog; null or empty when nothing is tracked,
     * which makes the scan runnable and the message-11 loop skip all tracking work.
     */
    private String selectedMac;

    /**
     * Milliseconds between message-11 ticks, recomputed by updateSignal from signal strength; 60
     * is the fastest pace used for a strong signal.
     */
    private int refreshDelay = 60;
    private Dialog beepDialog;
    private SignalMeterView signalMeter;
    private TextView monitorText;
    /**
     * True while a message-11 tick is queued or repeating; keeps updateSignal from starting a
     * second loop and is cleared only by stopRefresh.
     */
    private boolean handlerScheduled;
    private ImageView ledImage;
    private TextView soundToggle;
    private BeepPlayer beepPlayer;
    private LinearLayout leftBeepButton;
    private TextView dBmText;
    /**
     * Mirrors whether ledImage currently shows the lit drawable, so the lit image is not set again
     * on every tick.
     */
    private boolean ledOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉系统自带的标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_hole_result);
        // 视图view初始化
        initViews();

        initBeepPlayer();
    }

    private void initBeepPlayer() {
        beepPlayer = new BeepPlayer(HoleResultActivity.this);
    }

    /**
     * Saves the "beep" preference as on, switches the player on and prepares playback; the
     * message-11 loop reads the same preference before each play.
     */
    private void enableBeep() {
        PrefsHelper.saveBoolean(HoleResultActivity.this, "beep", true);
        if (beepPlayer != null) {
            beepPlayer.setOnOff(true);
            beepPlayer.initPlay();
        }
    }

    /**
     * Saves the "beep" preference as off and mutes the player; the tick loop keeps running, so the
     * meter and LED still update.
     */
    private void disableBeep() {
        PrefsHelper.saveBoolean(HoleResultActivity.this, "beep", false);
        if (beepPlayer != null) {
            beepPlayer.setOnOff(false);
        }
    }

    /**
     * Callback given to WiFiScanHandler; wifiScanOver runs after each completed scan and drives
     * the next one.
     */
    private WifiScanResult wifiScanResult = new WifiScanResult() {
        @Override
        public void wifiScanProgress(String msg) {
        }

        @Override
        public void wifiScanOver() {
            // Each router becomes a DeviceItem: an SSID containing "cms" in any case gets type 0
            // with the hole icon and label, anything else gets type 5 as plain Wi-Fi. For example,
            // "MyCMS_01" lowercases to "mycms_01" and is marked type 0.
            List<RouterInfo> routerInfos = AppState.getInstance().getRouters();
            if (!routerInfos.isEmpty()) {
                int size = routerInfos.size();
                for (int i = 0; i < size; i++) {
                    RouterInfo info = routerInfos.get(i);
                    DeviceItem item = new DeviceItem();
                    item.setWifi(true);

                    String routerName = info.mSsid;
                    if (StringUtils.isNotEmpty(routerName) && routerName.toLowerCase().contains("cms")) {
                        item.setType(0);
                        item.setIconRes(R.drawable.icon_hole);
                        item.setLabel(getResources().getString(R.string.text_seem_hole_like));
                    } else {
                        item.setType(5);
                        item.setIconRes(R.drawable.icon_wifi);
                        item.setLabel(getResources().getString(R.string.text_wifi));
                    }
                    item.setAddress(info.mMac); // Mac地址
                    item.setMac(info.mMac); // Mac地址
                    item.setName(info.mSsid); // 设备名称
                    item.setSubtitle(getString(R.string.text_strength) + info.mStrength); // 信号强度

                    // Items are added through AppState, which owns the list the adapter shows; any
                    // merging of repeat sightings is left to addHole.
                    AppState.getInstance().addHole(item);
                }
            }
            AppState.getInstance().sortHoles();
            // Sorting comes before the adapter refresh so the rows show in AppState's order.
            adapter.setItems(AppState.getInstance().getHoles());

            //再次扫描
            wifiManager.startScan();
            // Runs on the next main-thread pass and moves the meter to the tracked router's latest
            // level. The pacing is recomputed through updateSignal only while the beep preference
            // is on, so with sound off refreshDelay keeps the value from when tracking began.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (StringUtils.isNotEmpty(selectedMac)) {
                        RouterInfo router = AppState.getInstance().findRouter(selectedMac);
                        if (router != null) {
                            if (signalMeter != null) {
                                signalMeter.showAnim(router.level);
                            }

                            if (dBmText != null) {
                            }
                            if (PrefsHelper.getBoolean(HoleResultActivity.this, "beep")) {
                                updateSignal(selectedMac);
                            }
                        }
                    }
                }
            }, 1);
        }
    };

    /**
     * Message 11 is one tick of the tracking loop. While the router is still listed, the tick
     * beeps if allowed and sets the LED from the level against a band threshold: -40 dBm for 5
     * GHz, -20 dBm otherwise. If the router is gone, the tick silences the beep, drops the meter
     * and ends the loop. The tick then reschedules itself after refreshDelay.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    if (StringUtils.isNotEmpty(selectedMac)) {
                        RouterInfo router = AppState.getInstance().findRouter(selectedMac);
                        if (router != null) {

                            if (PrefsHelper.getBoolean(HoleResultActivity.this, "beep") && beepPlayer != null) {
                                beepPlayer.play();
                            }

                            int strongLevel;
                            if (router.is5G) {
                                strongLevel = -40;
                            } else {
                                strongLevel = -20;
                            }
                            int level = router.level;
                            // At or below -100 dBm the LED stays off; at or above the threshold it
                            // stays lit. In between, it lights up and then goes dark 50 ms later,
                            // so it blinks once per tick and blinks faster as refreshDelay
                            // shrinks.
                            if (level <= -100) {
                                if (ledImage != null) {
                                    ledImage.setImageResource(R.drawable.meter_led_off);
                                    ledOn = false;
                                }
                            } else if (level >= strongLevel) {
                                if (!ledOn) {
                                    if (ledImage != null) {
                                        ledImage.setImageResource(R.drawable.meter_led_on);
                                        ledOn = true;
                                    }
                                }
                            } else {
                                if (ledImage != null) {
                                    if (!ledOn) {
                                        ledImage.setImageResource(R.drawable.meter_led_on);
                                        ledOn = true;
                                    }
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            ledImage.setImageResource(R.drawable.meter_led_off);
                                            ledOn = false;
                                        }

                                    }, 50);
                                }
                            }
                        } else {// 消失
                            if (beepPlayer != null) {
                                beepPlayer.stop();
                            }
                            if (signalMeter != null) {
                                signalMeter.showAnim(-100);
                            }
                            // Clears handlerScheduled, so the reschedule check below does not
                            // queue another tick and the loop ends here.
                            stopRefresh();

                            if (ledImage != null) {
                                ledImage.setImageResource(R.drawable.meter_led_off);
                                ledOn = false;
                            }

                        }
                    }
                    // 循环, until stopRefresh (also called above when the router is gone)
                    if (handlerScheduled) {
                        sendEmptyMessageDelayed(11, refreshDelay);
                    }
                    break;
            }
        }
    };

    /**
     * Sets the loop pace from the router's current level and starts the loop if it is not already
     * running; a running loop picks up the new refreshDelay on its next reschedule. A level at or
     * below -100 stops everything instead.
     */
    private void updateSignal(String selectedMac) {
        RouterInfo router = AppState.getInstance().findRouter(selectedMac);
        if (router != null) {
            int level = router.level;
            if (level <= -100) {
                stopRefresh();
                if (beepPlayer != null) {
                    beepPlayer.stop();
                }
                if (ledImage != null) {
                    ledImage.setImageResource(R.drawable.meter_led_off);
                    ledOn = false;
                }
            } else {
                int strongLevel;
                if (router.is5G) {
                    strongLevel = -40;
                } else {
                    strongLevel = -20;
                }
                if (level >= strongLevel) {
                    // At or above the band threshold the fastest pace of 60 ms is used and the LED
                    // is held on.
                    refreshDelay = 60;
                    if (!handlerScheduled) {
                        handler.sendEmptyMessage(11);
                        handlerScheduled = true;
                    }
                    if (ledImage != null) {
                        ledImage.setImageResource(R.drawable.meter_led_on);
                        ledOn = true;
                    }
                } else {
                    // The delay falls by 28 ms per dBm above -100. For example, on 2.4 GHz, -60
                    // dBm gives 2160 - 40*28 = 1040 ms, and on 5 GHz it gives 1780 - 1120 = 660
                    // ms. Near the threshold, -25 dBm on 2.4 GHz gives 2160 - 75*28 = 60 ms and
                    // -41 dBm on 5 GHz gives 1780 - 59*28 = 128 ms.
                    refreshDelay = 2160 - (100 + level) * 28;
                    if (router.is5G) {
                        refreshDelay = 1780 - (100 + level) * 28;
                    }
                    if (!handlerScheduled) {
                        handler.sendEmptyMessage(11);
                        handlerScheduled = true;
                    }
                    if (!ledOn) {
                        if (ledImage != null) {
                            ledImage.setImageResource(R.drawable.meter_led_on);
                            ledOn = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes queued message-11 ticks and clears the flag; afterwards updateSignal can start a
     * fresh loop.
     */
    private void stopRefresh() {
        if (handler != null) {
            handler.removeMessages(11);
            handlerScheduled = false;
        }
    }

    /**
     * Builds and shows a screen-sized dialog for tracking the given MAC. Its meter, LED, text and
     * dB view are stored in activity fields, which the handler loop and the scan callback then
     * update.
     */
    private void showBeepDialog(final String mac) {
        beepDialog = new Dialog(HoleResultActivity.this, R.style.Dialog_Fullscreen);
        View view = View.inflate(HoleResultActivity.this, R.layout.activity_beep, null);
        signalMeter = view.findViewById(R.id.as_beep);
        monitorText = view.findViewById(R.id.tv_beep_monitor);
        ledImage = view.findViewById(R.id.iv_beep_led);

        soundToggle = view.findViewById(R.id.tv_sound_toggle);
        leftBeepButton = view.findViewById(R.id.btn_left_beep);
        dBmText = view.findViewById(R.id.tv_dBm);


        // signal
        handler.postDelayed(new Runnable() {
            public void run() {
                RouterInfo router = AppState.getInstance().findRouter(mac);
                if (router != null) {
                    signalMeter.showAnim(router.level);
                    String nameAndMac = "";
                    if (StringUtils.isNotEmpty(router.mSsid)) {
                        nameAndMac += router.mSsid;
                    }

                    if (StringUtils.isNotEmpty(router.mMac)) {
                        if (StringUtils.isEmpty(nameAndMac)) {
                            nameAndMac += router.mMac;
                        } else {
                            nameAndMac += "(" + router.mMac + ")";
                        }
                    }
                    if (StringUtils.isNotEmpty(nameAndMac)) {
                        monitorText.setVisibility(View.VISIBLE);
                        monitorText.setText(nameAndMac);
                    } else {
                        monitorText.setVisibility(View.GONE);
                    }
                }
            }
        }, 1);

        beepDialog.setContentView(view);

        Window dialogWindow = beepDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // Sets the dialog window to the full screen size; the transparent background lets the
            // dialog's own layout fill the screen.
            int[] size = ViewUtils.getScreenSize(this);
            params.width = size[0];
            params.height = size[1];
            dialogWindow.setAttributes(params);
            dialogWindow.setGravity(Gravity.CENTER);
        }

        beepDialog.setCancelable(true);
        beepDialog.setCanceledOnTouchOutside(true);
        // Back, a touch outside the dialog and the left button all end in cancel, and this handler
        // undoes tracking: it stops the loop and the sound and clears selectedMac.
        beepDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                stopRefresh();
                if (beepPlayer != null) {
                    beepPlayer.stop();
                }
                selectedMac = null;
            }

        });

        leftBeepButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                beepDialog.cancel();
            }
        });

        // The toggle label names the action a tap will take, so it reads "close" while the beep
        // preference is on.
        boolean isOpened = PrefsHelper.getBoolean(HoleResultActivity.this, "beep");
        if (isOpened) {
            soundToggle.setText(getString(R.string.text_close_beep_sound));
        } else {
            soundToggle.setText(getString(R.string.text_open_beep_sound));
        }

        soundToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the preference again on each tap rather than caching it, so the label and
                // the stored state stay in step with enableBeep and disableBeep.
                boolean isOpened = PrefsHelper.getBoolean(HoleResultActivity.this, "beep");
                if (isOpened) {
                    disableBeep();
                    soundToggle.setText(getString(R.string.text_open_beep_sound));
                } else {
                    enableBeep();
                    soundToggle.setText(getString(R.string.text_close_beep_sound));
                }
            }
        });
        beepDialog.show();
    }

    private void initViews() {
        // Wires the back and open-hole buttons, sets up a vertical list over AppState's holes, and
        // then starts scanning.
        backLayout = findViewById(R.id.btn_left_hole_result);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        openHoleButton = findViewById(R.id.tv_open_hole);
        openHoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HoleResultActivity.this, HoleOpenActivity.class);
                startActivity(intent);
            }
        });

        holeRecyclerView = findViewById(R.id.recycleview_hole);
        adapter = new HoleAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        holeRecyclerView.setLayoutManager(linearLayoutManager);
        holeRecyclerView.setHasFixedSize(true);
        holeRecyclerView.setAdapter(adapter);

        // Shows whatever holes AppState already holds before the first scan completes.
        adapter.setItems(AppState.getInstance().getHoles());

        //wifi扫描
        startWifiScan();
    }

    private void handleIntent() {
    }

    /**
     * 启动wifi扫描
     */
    private void startWifiScan() {
        // If no WifiManager is available, neither the receiver nor the scan is started, so
        // wifiScanOver never fires and the list stays as loaded.
        scanHandler = new WiFiScanHandler(wifiScanResult);
        //获取wifi服务
        wifiManager = DeviceUtils.getWifiManager(getApplicationContext());
        if (wifiManager != null) {
            wifiReceiver = new WiFiBroadcastReceiver(wifiManager, scanHandler);
            // Only SCAN_RESULTS_AVAILABLE_ACTION is listened for, so the receiver reacts just to
            // completed scans.
            IntentFilter filter = new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(wifiReceiver, filter);
            wifiManager.startScan();
        }
    }

    /**
     * Exceptions from unregistering are swallowed. Nulling the field makes a second call do
     * nothing.
     */
    private void unregisterWifiReceiver() {
        try {
            if (wifiReceiver != null) {
                unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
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
     * Unregisters the receiver first so no further scan callbacks arrive, then stops the tick
     * loop, frees the player and the meter, and dismisses any open dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消广播注册
        unregisterWifiReceiver();

        stopRefresh();
        if (beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
        }
        if (signalMeter != null) {
            signalMeter.recycle();
            signalMeter.release();
        }
        selectedMac = null;
        if (beepDialog != null) {
            beepDialog.dismiss();
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
        if (signalMeter != null) {
            signalMeter.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleIntent();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the DeviceItem list to rows. The row's action button either opens the beep dialog for
     * Wi-Fi items or starts HoleOpenActivity for other items.
     */
    public class HoleAdapter extends RecyclerView.Adapter<HoleAdapter.HoleViewHolder> {
        private Context context;
        private List<DeviceItem> items = new ArrayList<>();

        public HoleAdapter(Context context) {
            this.context = context;
        }

        @Override
        public HoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_hole_list, parent, false);
            return new HoleViewHolder(view);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(HoleViewHolder holder, int position) {
            final DeviceItem item = items.get(position);
            holder.iconView.setImageResource(item.getIconRes());
            holder.nameText.setText(item.getTitle());

            // Wi-Fi rows put the subtitle (signal strength) in the dB field and the extra text in
            // the address field, while other rows swap the two. Empty values are written as "" so
            // recycled rows do not show stale text.
            if (item.isWifi()) {//wifi
                holder.dBmText.setText(item.getSubtitle());
                if (StringUtils.isNotEmpty(item.getExtraText())) {
                    holder.addressText.setText(item.getExtraText());
                } else {
                    holder.addressText.setText("");
                }
            } else {
                holder.addressText.setText(item.getSubtitle());
                if (StringUtils.isNotEmpty(item.getExtraText())) {
                    holder.dBmText.setText(item.getExtraText());
                } else {
                    holder.dBmText.setText("");
                }
            }

            int type = item.getType();
            // Both views are reset to visible on every bind because rows are recycled. Type 0 is
            // drawn yellow and every other type blue, with type 1 hiding the action button and
            // type 2 hiding the device info block.
            holder.deviceInfoLayout.setVisibility(View.VISIBLE);
            holder.manufactureText.setVisibility(View.VISIBLE);
            if (type == 0) {
                holder.nameText.setTextColor(getResources().getColor(R.color.yellow_hole));
                holder.dBmText.setTextColor(getResources().getColor(R.color.yellow_hole));
                holder.manufactureText.setBackgroundResource(R.drawable.btn_round12_yellow_hole);
            } else {
                holder.nameText.setTextColor(getResources().getColor(R.color.blue_hole));
                holder.dBmText.setTextColor(getResources().getColor(R.color.blue_hole));
                holder.manufactureText.setBackgroundResource(R.drawable.btn_round12_blue_hole);
                if (1 == type) {
                    holder.manufactureText.setVisibility(View.GONE);
                } else if (2 == type) {
                    holder.deviceInfoLayout.setVisibility(View.GONE);
                }
            }

            holder.manufactureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.isWifi()) {
                        // Records the MAC before building the dialog, then calls updateSignal to
                        // start the beep loop at once instead of waiting for the next scan.
                        // enableBeep runs only when the preference is already on, to prepare the
                        // player for playback.
                        selectedMac = item.getMac();
                        showBeepDialog(selectedMac);
                        updateSignal(selectedMac);
                        boolean isOpened = PrefsHelper.getBoolean(HoleResultActivity.this, "beep");
                        if (isOpened) {
                            enableBeep();
                        }
                    } else {
                        Intent intent = new Intent(HoleResultActivity.this, HoleOpenActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public class HoleViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            ImageView iconView;
            TextView nameText;
            TextView addressText;
            RelativeLayout deviceInfoLayout;
            TextView dBmText;
            TextView manufactureText;

            public HoleViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.ll_item_hole);
                iconView = itemView.findViewById(R.id.iv_hole_icon);
                addressText = itemView.findViewById(R.id.tv_hole_addr);
                nameText = itemView.findViewById(R.id.tv_hole_name);

                deviceInfoLayout = itemView.findViewById(R.id.rl_hole_deviceInfo);
                dBmText = itemView.findViewById(R.id.tv_device_name);
                manufactureText = itemView.findViewById(R.id.tv_device_manufacture);
            }
        }

        /**
         * Keeps the list it is given without copying it, then redraws every row.
         */
        public void setItems(List<DeviceItem> devices) {
            this.items = devices;
            refresh();
        }

        public void refresh() {
            this.notifyDataSetChanged();
        }

    }

}
