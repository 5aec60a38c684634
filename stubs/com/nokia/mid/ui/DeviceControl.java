/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which is part of the
 * phone's firmware and served by no registry. This machine has no vibrator: nothing happens.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {}
}
