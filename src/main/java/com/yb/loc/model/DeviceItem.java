/*
 * Plain holder for one list row: setters fill it, and getTitle, getSubtitle and getExtraText give
 * the row's three texts, the last being the address. type is the sort key of AppState.sortHoles,
 * where 0 marks a camera-like entry, and mac is the key that addHole merges on.
 */
package com.yb.loc.model;

/**
 * One row of the hole list: a LAN device, this phone or a Wi-Fi network.
 */
public class DeviceItem {

    private int type;
    private int iconRes;
    private String label;
    private String mac;
    private boolean selected;
    private boolean wifi;
    private String name;
    private String address;
    private String subtitle;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isWifi() {
        return wifi;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The name, or the label where no name was set.
     */
    public String getTitle() {
        // An empty name counts as missing, the same as null.
        return name == null || name.length() == 0 ? label : name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * The address is what the row shows as its extra text.
     */
    public String getExtraText() {
        return address;
    }
}
