/*
 * Stand-in for org.vosk.android.SpeechService: the vosk-android library is served in no version,
 * so this is a small working replacement with the members VoskWake calls. It records the
 * microphone with AudioRecord at the given rate, feeds a real org.vosk.Recognizer and hands its
 * results to the listener on the main thread.
 */
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Recognizer;

import java.io.IOException;

/**
 * The library's SpeechService also offers listening with a timeout that ends in onTimeout. This
 * stub has no such variant, so onTimeout is never called here.
 */
public class SpeechService {
    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int chunk;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread thread;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        int rate = (int) sampleRate;
        chunk = Math.round(rate * 0.2f);   // 200 ms a read
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, chunk * 2);
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("麦克风打不开（可能被占用）");
        }
    }

    /** Starts recording on its own thread; false when already listening. */
    public synchronized boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        thread = new Thread(() -> listen(listener), "vosk-listen");
        thread.start();
        return true;
    }

    private void listen(RecognitionListener listener) {
        try {
            recorder.startRecording();
            short[] buf = new short[chunk];
            while (!Thread.currentThread().isInterrupted()) {
                int n = recorder.read(buf, 0, buf.length);
                if (n < 0) throw new IOException("录音出错：" + n);
                if (n == 0) continue;
                if (recognizer.acceptWaveForm(buf, n)) {
                    String r = recognizer.getResult();
                    main.post(() -> listener.onResult(r));
                } else {
                    String r = recognizer.getPartialResult();
                    main.post(() -> listener.onPartialResult(r));
                }
            }
            recorder.stop();
            String r = recognizer.getFinalResult();
            main.post(() -> listener.onFinalResult(r));
        } catch (Exception e) {
            main.post(() -> listener.onError(e));
        }
    }

    /** Stops recording; the final result still reaches the listener. */
    public synchronized boolean stop() {
        if (thread == null) return false;
        thread.interrupt();
        try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        thread = null;
        return true;
    }

    public void shutdown() {
        stop();
        recorder.release();
    }
}
