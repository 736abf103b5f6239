package app.teacher.languages;

/**
 * Starts saving the voice draft of a language as a zip: (code, name, license, reviewer, prompts).
 */
public final class VoiceDraftExportTask implements Runnable {
    public final WebAppBridge host;
    public final String code;
    public final String name;
    public final String license;
    public final String reviewer;
    public final String prompts;

    public VoiceDraftExportTask(WebAppBridge host, String code, String name, String license, String reviewer, String prompts) {
        this.host = host;
        this.code = code;
        this.name = name;
        this.license = license;
        this.reviewer = reviewer;
        this.prompts = prompts;
    }

    @Override public void run() { host.activity.createVoiceDraftExport(code, name, license, reviewer, prompts); }
}
