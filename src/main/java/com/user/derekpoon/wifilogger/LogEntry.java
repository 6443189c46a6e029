/*
 * Plain holder for one Wi-Fi session row: Background fills it before insertion, and the database
 * helper fills every field when reading rows back for display.
 */
package com.user.derekpoon.wifilogger;

/**
 * Store incoming data for logging service
 */
class LogEntry {

    /**
     * May be the INVALID_ID sentinel when getEntry finds no row; Helper.getFormattedSSID strips
     * surrounding quotes for display.
     */
    private String SSID;
    /**
     * Dotted IPv4 text built by Background.getIPString.
     */
    private String ip;
    private String BSSID;
    private double longitude;
    private double latitude;
    private double altitude;
    /**
     * Epoch milliseconds; also the row's lookup key for updates and queries.
     */
    private long startTime;
    /**
     * 0 until the session is closed; getFormattedTime renders 0 as an empty string.
     */
    private long endTime;
    /**
     * Byte counts for the session, or Background.INVALID_USAGE (-1) when unknown.
     */
    private long upLink;
    private long downLink;

    @Override
    public String toString() {
        return "LogEntry{" +
                "SSID=" + SSID +
                ", ip='" + ip + '\'' +
                ", BSSID='" + BSSID + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", altitude=" + altitude +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", upLink=" + upLink +
                ", downLink=" + downLink +
                '}';
    }


    String getSSID() {
        return SSID;
    }

    void setSSID(String SSID) {
        this.SSID = SSID;
    }

    String getIp() {
        return ip;
    }

    void setIp(String ip) {
        this.ip = ip;
    }

    String getBSSID() {
        return BSSID;
    }

    void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    long getUpLink() {
        return upLink;
    }

    void setUpLink(long upLink) {
        this.upLink = upLink;
    }

    long getDownLink() {
        return downLink;
    }

    void setDownLink(long downLink) {
        this.downLink = downLink;
    }

    double getLongitude() {
        return longitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    double getLatitude() {
        return latitude;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    double getAltitude() {
        return altitude;
    }

    void setAltitude(double altitude) {
        this.altitude = altitude;
    }

}
