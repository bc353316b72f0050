/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM and streams it to a device over a raw TCP
 * socket. start opens the AudioRecord and spawns a thread running uploadAudioToServer. That thread
 * connects, sends one HTTP POST header carrying an MD5-derived key and a Basic authorization line,
 * then loops: it reads 160-sample blocks, encodes them with UlawEncoderInputStream.encode into one
 * byte per sample, and writes each block with a fixed prefix, a sequence number and eight zero
 * bytes. stop clears isRecording and releases the recorder while holding the object lock, and the
 * loop takes the same lock around each read, so a read never runs on a released recorder.
 */
package com.selvetix.vsviewer.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MicrophonePlayer {

  private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
  private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
  private static final int RECORDER_SAMPLERATE = 8000;
  Context context;
  /**
   * Packet sequence number, incremented once per packet. As a short it wraps from 32767 to -32768,
   * and its two bytes simply continue from 0x7FFF to 0x8000. Only stop(false) resets it to 0.
   */
  short m_usAudioSeq;
  String mIP;
  int mPort;
  String mAccount;
  String mPassword;
  /**
   * Reset in start so that every new connection sends the header before any audio.
   */
  boolean hasSentHttpHeader;

  public MicrophonePlayer(Context c) {
    context = c;
    m_usAudioSeq = 0;
  }

  private AudioRecord recorder = null;
  private Thread recordingThread = null;
  /**
   * Volatile because stop writes it on the caller's thread while the upload thread reads it in its
   * loop.
   */
  private volatile boolean isRecording = false;

  /**
   * 160 samples at 8000 Hz is 20 ms of audio: 320 PCM bytes, which encode to 160 bytes per packet.
   */
  int BufferElements2Rec = 160;


  /**
   * The recorder buffer is the platform minimum for this format. The socket is opened later on the
   * new thread, so start returns before connecting, and a failed connection only ends that thread
   * without reporting anything.
   */
  public void start(String the_ip, int the_port, String account, String password) {
    Log.e("qqq", "***start....");


    hasSentHttpHeader = false;
    mIP = the_ip;
    mPort = the_port;
    mAccount = account;
    mPassword = password;

    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
      RECORDER_SAMPLERATE, RECORDER_CHANNELS,
      RECORDER_AUDIO_ENCODING, AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING));

    recorder.startRecording();

    isRecording = true;

    recordingThread = new Thread(new Runnable() {

      public void run() {
        uploadAudioToServer();
      }
    }, "AudioRecorder Thread");
    recordingThread.start();
  }

  /**
   * Passing true keeps the sequence counter running, which the reconnect path in
   * uploadAudioToServer relies on. Errors while stopping the recorder or closing the streams and
   * socket are swallowed.
   */
  public synchronized void stop(boolean shouldKeepReadWritePos) {

    isRecording = false;

    if (null != recorder) {
      try {
        recorder.stop();
        recorder.release();


      } catch (IllegalStateException e) {
      }

      recorder = null;
      recordingThread = null;
    }

    if (!shouldKeepReadWritePos) {
      m_usAudioSeq = 0;
    }


    try {
      out.close();
      br.close();
      clientSocket.close();
    } catch (Exception e) {
    }
  }

  /**
   * Splits each sample into little-endian bytes, low byte first; for example 0x1234 becomes 0x34,
   * 0x12. It also zeroes the input array as it goes.
   */
  private byte[] short2byte(short[] sData) {

    int shortArrsize = sData.length;

    byte[] bytes = new byte[shortArrsize * 2];

    for (int i = 0; i < shortArrsize; i++) {
      bytes[i * 2] = (byte) (sData[i] & 0x00FF);
      bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
      sData[i] = 0;
    }
    return bytes;
  }

  private OutputStream out;
  private BufferedReader br;
  private Socket clientSocket;

  private void uploadAudioToServer() {
    try {
      InetAddress ServerIP = InetAddress.getByName(mIP);
      clientSocket = new Socket(ServerIP, mPort);
      out = clientSocket.getOutputStream();
      br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
    } catch (Exception e) {
      // On a connection failure the thread ends with no retry, and isRecording stays true.
      return;
    }

    while (isRecording) {
      // The header is sent once per connection. The continue that follows returns to the loop
      // test, so isRecording is checked again before the first read.
      if (!hasSentHttpHeader) {
        String afterMD5 = "";
        String authString = "";
        try {
          // The key is the lowercase hex MD5 of "account:password:audioin.cgi".
          byte[] bytesOfMessage = (mAccount + ":" + mPassword + ":" + "audioin.cgi").getBytes("UTF-8");
          MessageDigest md = MessageDigest.getInstance("MD5");
          byte[] thedigest = md.digest(bytesOfMessage);
          afterMD5 = bytesToHex(thedigest).toLowerCase();


          // Base64.DEFAULT ends its output with a line break, which trim removes before the value
          // goes into the header line.
          byte[] base64AuthString = Base64.encode((mAccount + ":" + mPassword).getBytes("UTF-8"), Base64.DEFAULT);
          authString = (new String(base64AuthString)).trim();


        } catch (UnsupportedEncodingException e) {
          // If either exception occurs, the key and auth strings stay empty and the header is
          // still sent.
          e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }


        String tmpHeader = "POST /audioin.cgi?key=" + afterMD5 + " HTTP/1.1\r\n"
          + "Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, */*\r\n"
          + "Accept-Language: zh-tw\r\n"
          + "Accept-Encoding: gzip, deflate\r\n"
          + "If-Modified-Since: Sun, 21 Sep 2008 17:07:28 GMT\r\n"
          + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 2.0.50727; .NET CLR 1.1.4322)\r\n"
          + "Host: " + mIP + "\r\n"
          + "Authorization: Basic " + authString + "\r\n"
          + "Connection: Keep-Alive\r\n"
          + "\r\n";


        try {
          out.write(tmpHeader.getBytes());
        } catch (IOException e) {
          e.printStackTrace();
        }


        hasSentHttpHeader = true;
        continue;
      }


      short sData[] = new short[BufferElements2Rec];
      synchronized (this) {
        // A null recorder means stop ran between iterations, so the loop ends instead of reading.
        if (null == recorder) {
          Log.e("MicrophonePlayer", "** recorder == null, 應該是user開關麥克風太快了...有時間差");
          break;
        }
        recorder.read(sData, 0, BufferElements2Rec);
      }
      byte[] bData = short2byte(sData);
      byte[] encoded_audio = new byte[bData.length / 2];
      UlawEncoderInputStream.encode(bData, 0, encoded_audio, 0, encoded_audio.length, -1);
      short seq = m_usAudioSeq;
      m_usAudioSeq++;
      // The bytes are built big-endian and then swapped, so the sequence goes out little-endian;
      // seq 0x0102 is sent as 0x02, 0x01.
      byte[] header_b = new byte[]{(byte) ((seq >> 8) & 0xff), (byte) (seq & 0xff)};
      byte tmp = header_b[1];
      header_b[1] = header_b[0];
      header_b[0] = tmp;


      byte[] header_c = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};

      // Each write is 6 fixed bytes, 2 sequence bytes, 8 zero bytes and 160 encoded bytes, 176
      // bytes in total.
      ByteArrayOutputStream total_audio = new ByteArrayOutputStream();
      try {
        total_audio.write(new byte[]{(byte) 0x24, (byte) 0x00, (byte) 0x0b, (byte) 0x00, (byte) 0x00, (byte) 0x80});
        total_audio.write(header_b);
        total_audio.write(header_c);
        total_audio.write(encoded_audio);

        out.write(total_audio.toByteArray());
      } catch (IOException e) {
        // stop(true) followed by start spawns a fresh thread with a new socket while this one
        // breaks out. Because start sets isRecording back to true, the close after the loop is
        // skipped on this path.
        if (isRecording) {
          //reconnect again
          stop(true);
          start(mIP, mPort, mAccount, mPassword);
          break;
        } else {
          Log.e("just log", "catch isRecording == false!! 應該是user開關麥克風太快了...有時間差");
          break;
        }
      }

    }
    if (!isRecording) { // stopped before the socket was opened
      try {
        clientSocket.close();
      } catch (IOException e) {
      }
    }
  }

  protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

  /**
   * Gives two uppercase hex digits per byte, e.g. {0x0A, 0xFF} becomes "0AFF"; the MD5 caller
   * lowercases the result.
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }
}
