package app.teacher.languages;

import android.content.Intent;
import android.net.Uri;

/**
 * Runs one bridge call on the UI thread, chosen by kind: the parent notice, recording, speech
 * controls and the file pickers whose results onActivityResult handles.
 */
public final class BridgeUiTask implements Runnable {
    public final int kind;
    public final WebAppBridge host;

    public BridgeUiTask(WebAppBridge host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override public void run() {
        MainActivity activity = host.activity;
        switch (kind) {
            case 0: {
                // The parent reads the notice in the browser and gets the consent code that is
                // entered through accountParentCode. The same checks as accountParentCode apply.
                AccountManager accounts = activity.accounts;
                if (accounts.sealed || !accounts.admissionOpen || accounts.serviceUrl.isEmpty()) return;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(accounts.serviceUrl
                            + "/v1/parental-consent/notice?ageBand=" + Uri.encode(accounts.ageBand()))));
                } catch (Exception e) {
                    accounts.error = "browser";
                    accounts.phase = "error";
                    accounts.notifyChanged();
                }
                return;
            }
            case 1:
                if (activity.recording) activity.stopRecording(); else activity.startRecording();
                return;
            case 2:
                activity.playRecordingNow();
                return;
            case 3:
                activity.openTtsSettingsNow();
                return;
            // The custom pack files have no registered MIME type, so every file is offered and the
            // import itself checks the content.
            case 4:
                pick(activity, "*/*", null, 105);
                return;
            case 5:
                pick(activity, "*/*", null, 107);
                return;
            case 6:
                if (activity.translationSpeech != null) activity.translationSpeech.cancelListening();
                return;
            case 7:
                pick(activity, "*/*", null, 106);
                return;
            case 8:
                pick(activity, "*/*", null, 110);
                return;
            case 9:
                // A valid take is kept and reported, as when the app goes to the background.
                activity.finishVoiceDraft(true);
                activity.releaseVoiceDraftPlayer();
                return;
            case 10:
                if (activity.neuralTts != null) activity.neuralTts.cancel();
                activity.stopSamplePlayer(); activity.stopPlayer(); if (activity.tts != null) activity.tts.stop();
                return;
            case 11:
                // exportState saves teacher-backup.json as application/json.
                pick(activity, "application/json", null, 102);
                return;
            default:
                pick(activity, "*/*", new String[]{"text/plain", "application/x-subrip", "text/vtt"}, 111);
                return;
        }
    }

    private static void pick(MainActivity activity, String type, String[] types, int request) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        if (types != null) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        try {
            activity.startActivityForResult(intent, request);
        } catch (Exception e) {
            activity.event("message", "Не удалось открыть выбор файла");
        }
    }
}
