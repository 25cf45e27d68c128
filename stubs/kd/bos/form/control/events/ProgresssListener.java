// Stand-in for the host platform's progress bar listener (the platform's name has three s).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
