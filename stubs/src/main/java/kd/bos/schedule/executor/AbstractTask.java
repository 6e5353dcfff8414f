package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** Stand-in for the platform's task base class: the schedule stand-in runs execute in the same JVM. */
public abstract class AbstractTask {
    private Map<String, Object> customData;
    private boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** The data the task hands back to the form that dispatched it. */
    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
