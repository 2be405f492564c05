/*
 * Stand-in for the Nokia UI API's Sound, which Nokia phones give and no registry serves. The
 * sound device is not rebuilt: this one plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
