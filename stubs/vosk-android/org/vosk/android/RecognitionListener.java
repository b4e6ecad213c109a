/*
 * Stand-in for org.vosk.android.RecognitionListener: the vosk-android library is served in no
 * version, so this folder holds the two members VoskWake uses, written for this project.
 */
package org.vosk.android;

/** Results of a SpeechService, each a JSON string from the Recognizer, on the main thread. */
public interface RecognitionListener {
    void onPartialResult(String hypothesis);
    void onResult(String hypothesis);
    void onFinalResult(String hypothesis);
    void onError(Exception exception);
    void onTimeout();
}
