package com.apptimize;

/** Who is calling: the app, the device and the library, as the server is told. */
class ClientInfo {
    final String appKey;
    final String deviceId;
    final String appVersion;
    final String sdkVersion;
    final String deviceModel;
    final String cpuAbi;

    ClientInfo(String appKey, String deviceId, String appVersion) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        // The library's and device's details come from AppInfo; only the app's come from the
        // caller.
        this.sdkVersion = AppInfo.getSdkVersion();
        this.deviceModel = AppInfo.getDeviceModelName();
        this.cpuAbi = AppInfo.getCpuAbi();
    }
}
