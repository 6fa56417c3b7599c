/*
 * Reads the device id from TelephonyManager and the current Wi-Fi MAC address from WifiManager;
 * getInstance builds a new wrapper on each call, so nothing is cached.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * 设备的 IMEI 与 Wi-Fi MAC
 */
public class DeviceInfo {

	private final Context context;

	private DeviceInfo(Context context) {
		this.context = context;
	}

	public static DeviceInfo getInstance(Context context) {
		return new DeviceInfo(context);
	}

	public String getImei() {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public String getWifiMac() {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
