/*
 * Runs one speech request for the web bridge: mode 0 speaks text through the activity, and any
 * other mode starts recognition on the activity's SpeechController. Recognition needs the activity
 * in the foreground, the record-audio permission, and a well-formed key and language. It stops
 * other audio and earlier listening, picks a network or on-device recognizer from the slow flag,
 * tags the listener and a timeout with the session number, and reports failures through the
 * controller.
 */
package app.teacher.languages;

import android.content.Intent;
import android.os.Build;
import android.speech.SpeechRecognizer;

public final class SpeechTask implements Runnable {
    public final int mode;
    public final WebAppBridge host;
    public final String key;
    public final String language;
    /** Slower speech in mode 0; allows network recognition otherwise. */
    public final boolean slow;

    public SpeechTask(WebAppBridge host, String key, String language, boolean slow, int mode) {
        this.mode = mode;
        this.host = host;
        this.key = key;
        this.language = language;
        this.slow = slow;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.host.activity;
                // The rate passed to speakNow is 0.7 when slow and 0.9 otherwise.
                activity.speakNow(this.key, this.language, slow ? 0.7F : 0.9F);
                break;
            }
            default: {
                MainActivity activity = this.host.activity;
                if (activity.foreground && activity.translationSpeech != null) {
                    // A result of 0 means granted; otherwise "permission" is reported, the
                    // permission is requested with code 114, and recognition does not start, so
                    // the request must be sent again after the grant.
                    int permission = activity.checkSelfPermission("android.permission.RECORD_AUDIO");
                    if (permission != 0) {
                        activity.translationSpeech.report(key, "error", "", "permission");
                        activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 114);
                    } else {
                        // Practice playback, recording and earlier recognition stop before the key
                        // is checked, so even a rejected request ends them.
                        activity.pausePracticeVoiceNow(null);
                        activity.stopRecording();
                        SpeechController speech = activity.translationSpeech;
                        MainActivity context = speech.activity;
                        speech.cancelListening();
                        // Keys look like "translation-de-1": the prefix plus 1 to 100 lowercase
                        // letters, digits or hyphens; a bad key or language returns without any
                        // report.
                        if (key != null && key.matches("translation-[a-z0-9-]{1,100}")) {
                            if (language != null && language.matches("[a-z]{2,3}")) {
                                // The listen session is read after cancelListening, so the
                                // listener and the timeout belong to this attempt.
                                int generation = speech.listenSession;
                                boolean online = this.slow;
                                try {
                                    if (online) {
                                        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                                            speech.report(key, "error", "", "unavailable");
                                            return;
                                        }
                                        speech.activeRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
                                    } else {
                                        // On-device recognition requires API 31; the short-circuit
                                        // keeps the availability check off older systems.
                                        if (Build.VERSION.SDK_INT < 31
                                                || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                                            speech.report(key, "error", "", "offline-unavailable");
                                            return;
                                        }
                                        speech.activeRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
                                    }
                                    speech.activeRecognizer.setRecognitionListener(new SpeechResultListener(speech, generation, key));
                                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                                    intent.putExtra("android.speech.extra.LANGUAGE", SpeechController.resolveLanguageTag(language));
                                    intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
                                    intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                                    intent.putExtra("android.speech.extra.PREFER_OFFLINE", !online);
                                    RecognizerTimeout timeout = speech.listenTimeout = new RecognizerTimeout(speech, generation, key, 0);
                                    // The listener and a 60000 ms timeout are in place before
                                    // startListening, so early results and a hang are both
                                    // covered.
                                    speech.mainHandler.postDelayed(timeout, 60000L);
                                    speech.activeRecognizer.startListening(intent);
                                } catch (Exception e) {
                                    speech.cancelListening();
                                    speech.report(key, "error", "", "unavailable");
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
