/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which is part of the
 * phone's firmware and served by no registry. This machine has no tone player: play and stop
 * do nothing.
 */
package com.nokia.mid.sound;

public class Sound {
	public Sound(byte[] data, int type) {}
	public void play(int loop) {}
	public void stop() {}
}
