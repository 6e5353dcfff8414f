package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Client;

/**
 * Stand-in for the platform's task base class: the schedule stand-in runs execute in the same JVM.
 * isStop() tells whether the user asked the task to stop; stop() ends the run with
 * TASK_STOPED_BY_USER. A job held by its job form waits at each progress report until let go.
 */
public abstract class AbstractTask {
    private Map<String, Object> customData;
    private volatile boolean stop;
    private boolean held;
    private volatile boolean waiting;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** The data the task hands back to the form that dispatched it. */
    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** The job's progress, as its job form shows it; a held job waits here until let go. */
    public void feedbackProgress(int percent, String desc) {
        Client.say(null, "progress", percent + "% " + desc);
        synchronized (this) {
            waiting = held;
            while (waiting) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Stand-in internals: whether the job waits at its progress reports; a waiting job goes on. */
    public synchronized void hold(boolean held) {
        this.held = held;
        waiting = false;
        notifyAll();
    }

    public boolean isWaiting() {
        return waiting;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void stop() throws KDException {
        throw new KDException(new ErrorCode("TASK_STOPED_BY_USER", "任务已被用户终止。"));
    }
}
