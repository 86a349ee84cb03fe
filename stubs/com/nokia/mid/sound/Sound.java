// Stand-in for the phone maker's com.nokia.mid.sound.Sound. The speaker is a device of the phone:
// this keeps the sound's state and plays nothing. State 0 is playing.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    /**
     * Unlike on the phone, the state stays playing, since nothing ever ends playback.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public int getState() {
        return state;
    }
}
