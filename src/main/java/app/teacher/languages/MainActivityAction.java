/*
 * Runs one queued request against the main activity, chosen by an integer mode. The modes pause,
 * record, play or clear a practice voice, open the system picker to save an export or pick a
 * library file, start an on-device speech model download, open voice settings, or forward a store
 * action. Each instance holds the bridge, a string argument and the mode, and run reads the
 * activity from the bridge each time. The export modes and the library import leave request state
 * on the activity, and clear it again when the picker cannot be launched.
 */
package app.teacher.languages;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.speech.SpeechRecognizer;

public final class MainActivityAction implements Runnable {
    /**
     * Selects the branch in run; 0 through 10 have their own case, and any other value falls to
     * the default branch.
     */
    public final int mode;
    public final WebAppBridge host;
    /**
     * Argument whose meaning depends on mode: export content in modes 1, 3 and 4, a language code
     * in mode 6, a library request id in mode 7 and an action word in mode 10.
     */
    public final String value;

    public MainActivityAction(WebAppBridge host, String value, int mode) {
        this.mode = mode;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void run() {
        MainActivity activity = host.activity;
        switch (this.mode) {
            case 0:
                activity.pausePracticeVoiceNow(value);
                return;
            case 1: {
                // Modes 1, 3 and 4 differ only in success message, MIME type and suggested file
                // name; each stores content and message on the activity before launching the
                // create-document picker with request code 101.
                activity.pendingExport = value;
                activity.pendingExportMessage = "\u041f\u043e\u0440\u0442\u0444\u043e\u043b\u0438\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e";
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TITLE", "teacher-portfolio.txt");
                // If no app can open the picker, the stored content and message are cleared so no
                // stale export is left waiting, and a fixed message event is sent instead.
                try {
                    activity.startActivityForResult(intent, 101);
                } catch (Exception e) {
                    activity.pendingExport = null;
                    activity.pendingExportMessage = null;
                    activity.event("message",
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u0431\u043e\u0440 \u0444\u0430\u0439\u043b\u0430");
                }
                return;
            }
            case 2:
                activity.recordPracticeVoiceNow(value);
                return;
            case 3: {
                activity.pendingExport = value;
                activity.pendingExportMessage = "\u0420\u0435\u0437\u0435\u0440\u0432\u043d\u0430\u044f \u043a\u043e\u043f\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430";
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("application/json");
                intent.putExtra("android.intent.extra.TITLE", "teacher-backup.json");
                // Same launch-failure handling as mode 1.
                try {
                    activity.startActivityForResult(intent, 101);
                } catch (Exception e) {
                    activity.pendingExport = null;
                    activity.pendingExportMessage = null;
                    activity.event("message",
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u0431\u043e\u0440 \u0444\u0430\u0439\u043b\u0430");
                }
                return;
            }
            case 4: {
                activity.pendingExport = value;
                activity.pendingExportMessage = "\u041f\u0430\u043c\u044f\u0442\u044c \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u043e\u0432 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430";
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("application/x-ndjson");
                intent.putExtra("android.intent.extra.TITLE", "teacher-translation-memory.jsonl");
                // Same launch-failure handling as mode 1.
                try {
                    activity.startActivityForResult(intent, 101);
                } catch (Exception e) {
                    activity.pendingExport = null;
                    activity.pendingExportMessage = null;
                    activity.event("message",
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u0431\u043e\u0440 \u0444\u0430\u0439\u043b\u0430");
                }
                return;
            }
            case 5:
                activity.playPracticeVoiceNow(value, null);
                return;
            case 6: {
                // Download the on-device recognition model for a language.
                if (activity.foreground && activity.translationSpeech != null) {
                    SpeechController speech = activity.translationSpeech;
                    Activity context = speech.activity;
                    // Only two- or three-letter lowercase codes pass, so "de" yields the key
                    // "translation-model-de", while "DE" or "deu1" do nothing and report nothing.
                    if (value != null && value.matches("[a-z]{2,3}")) {
                        String key = "translation-model-".concat(value);
                        // Any earlier startup is cancelled first, and the session number is read
                        // afterwards so the timeout and the download callback carry the generation
                        // current from here on.
                        speech.cancelStartup();
                        int generation = speech.session;
                        int sdk = Build.VERSION.SDK_INT;
                        // The on-device path needs API 33 here; on older systems, or without
                        // on-device recognition, only "model-error" with reason "unavailable" is
                        // reported.
                        if (sdk >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                            try {
                                speech.startingRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
                                RecognizerTimeout timeout = speech.startTimeout = new RecognizerTimeout(speech, generation, key, 1);
                                // The timeout, built with mode 1, runs on the main handler after
                                // 300000 ms, which is five minutes.
                                speech.mainHandler.postDelayed(timeout, 300000L);
                                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH")
                                        .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                                        .putExtra("android.speech.extra.LANGUAGE", SpeechController.resolveLanguageTag(value))
                                        .putExtra("android.speech.extra.PREFER_OFFLINE", true);
                                // API 34 adds the overload taking an executor and a callback, so
                                // progress goes through ModelDownloadCallback; on API 33 the
                                // download is only requested, "model-scheduled" is reported at
                                // once and the startup is cancelled, since that overload has no
                                // completion callback.
                                if (sdk >= 34) {
                                    speech.startingRecognizer.triggerModelDownload(intent, context.getMainExecutor(), new ModelDownloadCallback(speech, generation, key));
                                } else {
                                    speech.startingRecognizer.triggerModelDownload(intent);
                                    speech.report(key, "model-scheduled", "", "");
                                    speech.cancelStartup();
                                }
                            } catch (Exception e) {
                                speech.cancelStartup();
                                speech.report(key, "model-error", "", "download");
                            }
                        } else {
                            speech.report(key, "model-error", "", "unavailable");
                        }
                    }
                }
                return;
            }
            case 7: {
                // Only one library import can be pending: while pendingLibraryRequest is
                // non-empty, a new request is dropped without any reply.
                if (activity.pendingLibraryRequest.isEmpty()) {
                    activity.pendingLibraryRequest = value;
                    activity.pendingLibraryUid = activity.activeAccount;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    // The wildcard type is narrowed by the MIME_TYPES extra to plain text and EPUB
                    // files.
                    intent.putExtra("android.intent.extra.MIME_TYPES",
                            new String[]{"text/plain", "application/epub+zip"});
                    try {
                        activity.startActivityForResult(intent, 113);
                    } catch (Exception e) {
                        // When the picker cannot open, the request is answered with a null result
                        // and reason "format" using the saved account, and only then is the
                        // pending state reset to empty strings, which allows the next import.
                        activity.libraryImportResult(value, activity.pendingLibraryUid, null, "format");
                        activity.pendingLibraryRequest = "";
                        activity.pendingLibraryUid = "";
                    }
                }
                return;
            }
            case 8:
                activity.clearPracticeVoiceNow(value);
                return;
            case 9:
                activity.openVoiceSettingsNow(value);
                return;
            case 10: {
                // Each known word calls the matching monetization method; any other word is
                // ignored.
                switch (value) {
                    case "completed":
                        activity.monetization.boundary();
                        break;
                    case "manage":
                        activity.monetization.manage();
                        break;
                    case "privacy":
                        activity.monetization.privacy();
                        break;
                    case "buy":
                        activity.monetization.buy();
                        break;
                    case "audience":
                        activity.monetization.audience();
                        break;
                    case "restore":
                        activity.monetization.restore();
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                // Any mode outside 0 to 10 finishes the practice voice, passing true, only when
                // value equals the current voiceId, so a stale id from an earlier voice does
                // nothing.
                if (value != null && value.equals(activity.voiceId)) {
                    activity.finishPracticeVoice(true);
                }
                return;
        }
    }
}
