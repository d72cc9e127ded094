/*
 * Flags sit in a 32-slot array that the test reads back by reflection.
 */
package com.j_phone.system;

//	スタブ: J-Phone端末のデバイス制御 com.j_phone.system.DeviceControl の代わり。
//	バックライト(5)などの装置はここには無いので、装置ごとのオン/オフを覚えるだけ。
public class DeviceControl{
	private static DeviceControl dc = new DeviceControl();
	private boolean[] active = new boolean[32];

	public static DeviceControl getDefaultDeviceControl(){
		return dc;
	}

	public void setDeviceActive(int device, boolean on){
		active[device] = on;
	}
}
