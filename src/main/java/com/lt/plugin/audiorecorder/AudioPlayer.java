/*
 * Wraps one reusable MediaPlayer so the recorded file can be played, paused, resumed and stopped.
 * The prepared flag gates every call that needs a started player. play calls stop first, which
 * resets a prepared player before the new data source is set.
 */
package com.lt.plugin.audiorecorder;

import android.media.MediaPlayer;

import java.io.File;

class AudioPlayer {
    private final MediaPlayer mediaPlayer;
    private boolean prepared = false;

    AudioPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    int getDurationSeconds() {
        if (prepared) {
            // Integer division truncates, so 95500 ms gives 95.
            return mediaPlayer.getDuration() / 1000;
        } else {
            return -1;
        }
    }

    void pause() {
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    boolean play(File file) {
        stop();

        try {
            mediaPlayer.setDataSource(file.toString());
            mediaPlayer.prepare();
            mediaPlayer.start();
            prepared = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Returns the player to idle after a failed setDataSource or prepare, so the next play
            // can set a source again.
            mediaPlayer.reset();
            return false;
        }
    }

    void resume() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    void stop() {
        if (prepared) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            prepared = false;
        }
    }
}
