/*
 * Runs one web-bridge request on the activity, chosen by an action number and fed two strings
 * whose meaning depends on that number. The two export actions put the content on the activity and
 * open a create-document picker, and they clear that state again if the picker cannot start. The
 * voice actions pass both strings to the activity's voice draft, practice and system voice
 * methods.
 */
package app.teacher.languages;

import android.content.Intent;

public final class ActionRunnable implements Runnable {
    /**
     * Selector: 0 saves a book, 1 plays a voice draft, 2 deletes one, 3 saves a Python file and 4
     * starts a draft. 5 plays practice voice, and any other value checks the system voice.
     */
    public final int action;
    public final WebAppBridge host;
    public final String first;
    public final String second;

    public ActionRunnable(WebAppBridge host,String first,String second,int action) {
        this.action=action;
        this.host=host;
        this.first=first;
        this.second=second;
    }

    @Override
    public final void run() {
        switch(action) {
            case 0: {
                MainActivity activity=host.activity;
                // A book export starts only when none is pending, so a second request while the
                // picker is open is dropped without a message.
                if(activity.pendingExport==null) {
                    activity.pendingExport=first;
                    activity.pendingExportMessage="\u041a\u043d\u0438\u0433\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430";
                    Intent intent=new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TITLE",second);
                    try {
                        activity.startActivityForResult(intent,101);
                    } catch(Exception e) {
                        activity.pendingExport=null;
                        activity.pendingExportMessage=null;
                        activity.event("message","\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u043d\u0438\u0433\u0443");
                    }
                }
                break;
            }
            case 1:host.activity.playVoiceDraftNow(first,second);break;
            case 2: {
                MainActivity activity=host.activity;
                // The draft is finished and its player released before the clip file is deleted.
                activity.finishVoiceDraft(false);
                activity.releaseVoiceDraftPlayer();
                VoiceDraftStore drafts=activity.voiceDrafts;
                try {
                    drafts.clipFile(first,second).delete();
                } catch(Exception e) {
                    // a missing or invalid clip is treated as already deleted
                }
                // The code and text of the deleted clip are left on the activity before the
                // deleted event is sent.
                activity.voiceDraftCode=first;
                activity.voiceDraftText=second;
                activity.voiceDraftEvent("deleted","",0L);
                break;
            }
            case 3: {
                MainActivity activity=host.activity;
                // Unlike action 0, this overwrites any export already pending instead of dropping
                // the request.
                activity.pendingExport=first;
                activity.pendingExportMessage="python";
                Intent intent=new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("text/x-python");
                intent.putExtra("android.intent.extra.TITLE",second);
                try {
                    activity.startActivityForResult(intent,112);
                } catch(Exception e) {
                    activity.pendingExport=null;
                    activity.pendingExportMessage=null;
                    activity.event("message","\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 Python-\u0444\u0430\u0439\u043b\u0430");
                }
                break;
            }
            case 4:host.activity.startVoiceDraftNow(first,second);break;
            case 5:host.activity.playPracticeVoiceNow(first,second);break;
            default:host.activity.checkSystemVoiceNow(first,second);break;
        }
    }
}
