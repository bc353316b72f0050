/*
 * Plays audio fetched from native playback code through one 8 kHz mono 16-bit streaming AudioTrack
 * created in the constructor. open starts native playback for an id and a max-priority thread that
 * polls NativeCalls.playPlaybackSound, writes each returned buffer, and sleeps 10 ms when none is
 * ready. close and delete set isStop and wait for that thread to finish. delete also frees the
 * native playback and releases the track.
 */
package com.selvetix.vsviewer.util;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PlaybackAudioPlayer {
  Context context;
  private AudioTrack audioTrack = null;
  private int minBufferSize;
  private int sampleRate = 8000;
  private Thread playThread;

  public PlaybackAudioPlayer(Context c) {
    context = c;
    isStop = false;
    minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
  }

  /**
   * Shared between the caller and the play thread; the thread sets it back to false as it exits.
   */
  private volatile boolean isStop = false;
  public static final String TAG = PlaybackAudioPlayer.class.getSimpleName();

  Runnable playRunnable = new Runnable() {

    @Override
    public void run() {
      while (!isStop) {
        byte sound[] = NativeCalls.playPlaybackSound();
        // Checked again after the native call, so a buffer returned after close began is not
        // written to the track.
        if (isStop) break;
        if (sound != null) {
          audioTrack.write(sound, 0, sound.length);
          System.gc();
        }
        else try { Thread.sleep(10); } catch(InterruptedException e) { e.printStackTrace(); }
      }
      LogUtils.e(TAG, "end play sound runnable");
      isStop = false;
      audioTrack.flush();
      audioTrack.stop();
    }
  };

  /**
   * open and close are meant to alternate: playThread holds only the most recent thread, so the
   * join in close waits only on that one.
   */
  public void open(int id) {
    NativeCalls.openPlaybackAudio(id, sampleRate);
    isStop = false;
    audioTrack.flush();
    audioTrack.play();
    playThread = new Thread(playRunnable);
    playThread.setPriority(Thread.MAX_PRIORITY);
    playThread.start();
  }

  /**
   * Switches the native playback id without restarting the play thread.
   */
  public void setID(int id) {
    NativeCalls.setPlaybackID(id);
    audioTrack.flush();
  }

  public void close() {
    NativeCalls.closePlaybackAudio();
    isStop = true;
    joinPlayThread();
  }

  public void delete() {
    NativeCalls.closePlaybackAudio();
    isStop = true;
    joinPlayThread();
    NativeCalls.deletePlaybackAudio();
    audioTrack.release();
  }

  // the play thread flushes and stops the track as it ends: wait for that before the track is played again or released
  private void joinPlayThread() {
    if (playThread != null) {
      try { playThread.join(); } catch(InterruptedException e) { e.printStackTrace(); }
    }
  }
}
