/*
 * Declares static native entry points for live view, playback, rendering and audio; no method has
 * a Java body, so each call goes straight into native code from the libraries loaded by the static
 * block. Live and playback calls come in parallel pairs, such as initOpenGLes and
 * initPlaybackOpenGLes, connection and connectionPlayback, or getDecodeWidth and getPbDecodeWidth.
 */
package selvetix.android.jni;

public class NativeCalls
{

    public native static void disableCachedPictures();
    public native static void initVariable(int dataType);
    public native static void initOpenGLes(int size);
    public native static void initPlaybackOpenGLes(int size);
    public native static void setID(int channel);
    public native static void setPlaybackID(int channel);
    public native static void deAlloc(int dataType);
    public native static void dePlaybackAlloc(int dataType);
    public native static void renderSreaming(int dataType);
    /**
     * setCoordinate and setScale, and their playback counterparts, each take a data type followed
     * by an X and Y float pair.
     */
    public native static void setCoordinate(int dataType, float Xcoor,
                                            float Ycoor);
    public native static void setPlaybackCoordinate(int dataType, float Xcoor,
                                                    float Ycoor);
    public native static void setScale(int dataType, float Xcoor,
                                       float Ycoor);
    public native static void setPlaybackScale(int dataType, float Xcoor,
                                               float Ycoor);
    public native static String GetHashKey(String ip, String port, String macAddr);
    public native static boolean testConnection(String rtspURL, String username, String password);
    public native static int connection(int channel, String rtspURL,
                                        String username, String password, int frameFormat);
    // playback
    public native static int ReconnectPlayback(int channel, String rtspURL,
                                               String username, String password);
    public native static int connectionPlayback(int channel, String rtspURL,
                                                String username, String password, int frameFormat);
    public native static void initFrameStorage(int h, int w, int dataType);
    public native static void initPlaybackFrameStorage(int h, int w, int dataType, boolean IPCAM);
    public native static void initPlaybackAudio(int audioType, int audioSRate);
    public native static void openPlaybackAudio(int channel, int startTime);
    public native static int playbackStart(int channel, int position);
    public native static int playbackStop();
    public native static void playbackAction(int action);
    public native static float getPlaybackPlayProgress();
    public native static void setPlaybackPlayProgress(float f);
    public native static int getPbDecodeWidth(int channel);
    public native static int getPbDecodeHeight(int channel);
    public native static int getPlaybackStaus();
    public native static void playbackDisplay(int imgType);
    /**
     * Audio comes out two ways: playSound and playPlaybackSound return a byte array from native
     * code, while getAudioBuffer and getPlaybackAudioBuffer take a caller-owned array with a
     * length and offset and return an int.
     */
    public native static byte[] playPlaybackSound();
    public native static byte[] playSound();
    public native static void deletePlaybackAudio();
    public native static void closePlaybackAudio();
    /**
     * Download progress is returned as a float, either for one channel or overall; both variants
     * take the frame format.
     */
    public native static float getPlaybackDownloadProgressByCH(int CH, int frameFormat);
    public native static float getPlaybackDownloadProgress(int frameFormat);
    public native static int getPlaybackAudioBuffer(int len, byte[] b, int offset);
    public native static byte[] encodeAudio(byte[] b,int len);
    public native static int getAudioBuffer(int len, byte[] b, int offset);
    public native static int getDecodeWidth(int channel);
    public native static int getDecodeHeight(int channel);
    public native static void openAudio(int channel, int startTime);
    public native static void closeAudio();
    public native static void deleteAudio();

    /**
     * Runs once when the class is initialized, so no native method can be called before the three
     * libraries are loaded, ffmpeg and live555 ahead of selvetix; a missing library makes
     * System.loadLibrary throw UnsatisfiedLinkError and the class fails to initialize.
     */
    static
    {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("live555");
        System.loadLibrary("selvetix");
    }
}
