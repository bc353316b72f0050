/*
 * Plays 8 kHz mono 16-bit PCM from NativeCalls through a streaming AudioTrack. open starts native
 * audio for an id, starts the track and launches a thread. That thread polls
 * NativeCalls.playSound, writes each non-null buffer and sleeps 10 ms otherwise, until isStop is
 * set. close sets the flag and joins the thread. delete also releases the track, after which the
 * player cannot play again.
 */
package com.selvetix.vsviewer.util;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {
	public static final String TAG = "VS/AudioPlayer";
	private AudioTrack audioTrack = null;
	private Thread playThread = null;
	private int sampleRate = 8000;
	/**
	 * Static, so every AudioPlayer instance shares it: close on one ends any running play thread.
	 */
	private static volatile boolean isStop = false;
	Context context;

	private int minBufferSize;
	public AudioPlayer(Context context) {
		isStop = false;

		this.context = context;

		minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBufferSize, AudioTrack.MODE_STREAM);
	}

	public void open(int id) {
		NativeCalls.openAudio(id, sampleRate);
		isStop = false;

		audioTrack.flush();
		audioTrack.play();

		playThread = new Thread(playRunnable);
		playThread.start();
	}

	public void setID(int id) {
		NativeCalls.setID(id);
		audioTrack.flush();
	}

	public void close() {
		NativeCalls.closeAudio();
		isStop = true;
		// Wait for the play thread to end, so an open() right after starts the only one.
		if (playThread != null) {
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void delete() {
		NativeCalls.closeAudio();
		isStop = true;
		NativeCalls.deleteAudio();
		audioTrack.release();
	}

    Runnable playRunnable = new Runnable() {
		int nRet = 0;

		@Override
		public void run() {
			while (true != isStop) {
				byte[] outData = NativeCalls.playSound();

				if (outData != null) {

					byte[] tmpData = new byte[outData.length];
					System.arraycopy(outData, 0, tmpData, 0, outData.length);

					nRet = audioTrack.write(tmpData, 0, tmpData.length);
				} else{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			LogUtils.d(TAG, "end play sound runnable");
			isStop = false;

			audioTrack.flush();
		}
	};

}
