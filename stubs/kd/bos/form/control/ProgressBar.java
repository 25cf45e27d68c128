// Stand-in for the host platform's progress bar: its listeners, percent and whether it runs. The
// platform's client ticks a running bar on a timer; the stand-in has no timer: it ticks once when
// started and prints the percent the listeners give.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import standin.Host;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void start() {
        running = true;
        ProgressEvent e = new ProgressEvent(this);
        listeners.forEach(l -> l.onProgress(e));
        percent = e.getProgress();
        Host.get().print("[progress] " + getKey() + " " + percent + "%");
    }

    public void stop() {
        running = false;
    }
}
