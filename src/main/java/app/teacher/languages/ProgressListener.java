/*
 * Callback receiving a long progress value while parts are copied.
 */
package app.teacher.languages;

public interface ProgressListener {
    void onProgress(long value);
}
