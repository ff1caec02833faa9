/*
 * Sweeps host numbers 1 to 254 of the phone's Wi-Fi /24 on a 32-thread pool. Each task probes one
 * address and posts any host found, plus its progress, to the main thread; the task that brings
 * the shared counter to zero shuts the pool down and posts deviceScanOver. A probe tries TCP
 * connects on PORTS in order and classifies the host by the first port that opens, while the
 * gateway is always reported as a router. MACs come from the kernel ARP table and names from a
 * reverse lookup.
 */
package com.yb.loc.core.devicescan;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.yb.loc.util.AppUtils;
import com.yb.loc.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sweeps x.1 to x.254 of the phone's Wi-Fi /24 with short TCP connects on a few ports and
 * reports each address tried and each host found on the main thread, then deviceScanOver().
 */
public class DeviceScanManager {

    /**
     * Host numbers 1 to 254. Also the start value of the finish counter and the total passed with
     * each progress call.
     */
    private static final int TOTAL = 254;

    /**
     * Per-port connect timeout: a silent host costs up to 7 × 200 = 1400 ms before it is given up.
     */
    private static final int TIMEOUT_MS = 200;

    /** Probed in this order; the first open port decides the type. */
    private static final int[] PORTS = {554, 8554, 9100, 631, 80, 443, 8080};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void startScan(Context context, final DeviceScanResult result) {
        WifiManager wifiManager = DeviceUtils.getWifiManager(context);
        final String localIp = DeviceUtils.intToIp(wifiManager.getConnectionInfo().getIpAddress());
        final String gateway = DeviceUtils.intToIp(wifiManager.getDhcpInfo().gateway);
        String prefix = AppUtils.getSubnetPrefix(localIp);
        // Counts down once per task, including the skipped own address, so the finish fires
        // exactly once after all 254 tasks have run.
        final AtomicInteger left = new AtomicInteger(TOTAL);
        final ExecutorService executor = Executors.newFixedThreadPool(32);
        for (int host = 1; host <= TOTAL; host++) {
            final String ip = prefix + host;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The phone's own address is neither probed nor reported, so when its host
                    // number lies in 1 to 254, deviceScanProgress fires 253 times.
                    if (!ip.equals(localIp)) {
                        final DeviceInfo info = probe(ip, ip.equals(gateway));
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (info != null) {
                                    result.deviceScanResult(info);
                                }
                                // Posted after the result, so the listener sees the host before
                                // its address counts as done.
                                result.deviceScanProgress(ip, TOTAL);
                            }
                        });
                    }
                    // Every task posts its own progress before it decrements, so the last
                    // decrement happens after all progress posts. deviceScanOver therefore reaches
                    // the main thread after every progress callback.
                    if (left.decrementAndGet() == 0) {
                        // shutdown lets the running task finish; no tasks are still pending at
                        // this point.
                        executor.shutdown();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.deviceScanOver();
                            }
                        });
                    }
                }
            });
        }
    }

    private DeviceInfo probe(String ip, boolean isGateway) {
        // Stays 0 when no port opens.
        int openPort = 0;
        for (int port : PORTS) {
            // try-with-resources closes each socket, so a successful connect is dropped as soon as
            // it proves the port open.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
                openPort = port;
                break;
            } catch (Exception e) {
                // closed or no host
            }
        }
        // A gateway with no open port is still reported, so the router always appears.
        if (openPort == 0 && !isGateway) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.mIp = ip;
        // The gateway check comes first, so a router with 554 open is typed 2, not 0. A
        // non-gateway host with only port 80 open gets 3.
        if (isGateway) {
            info.mType = 2;
        } else if (openPort == 554 || openPort == 8554) {
            info.mType = 0;
        } else if (openPort == 9100 || openPort == 631) {
            info.mType = 4;
        } else {
            info.mType = 3;
        }
        // Read after probing, since the connects above make the kernel resolve the host's MAC.
        info.mMac = arpMac(ip);
        try {
            InetAddress address = InetAddress.getByName(ip);
            // Names are asked only for private LAN hosts, whose router answers them.
            if (address.isSiteLocalAddress()) {
                String name = address.getCanonicalHostName();
                // getCanonicalHostName returns the address text itself when no name is found, and
                // that case leaves mDeviceName null.
                if (!ip.equals(name)) {
                    info.mDeviceName = name;
                }
            }
        } catch (Exception e) {
            // no name
        }
        return info;
    }

    /** The MAC listed for ip in the kernel's ARP table, or null. */
    private static String arpMac(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Columns are IP, hardware type, flags and hardware address, in that order. The
                // header line never equals an IP, so the comparison skips it; entries whose
                // address is all zeros are also skipped and the search goes on.
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 4 && parts[0].equals(ip) && !parts[3].equals("00:00:00:00:00:00")) {
                    return parts[3];
                }
            }
        } catch (Exception e) {
            // not readable
        }
        return null;
    }
}
