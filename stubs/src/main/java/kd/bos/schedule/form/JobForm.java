package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.Client;

/**
 * Stand-in for the platform's job progress form: runs the job's task class at once in this JVM;
 * when the user closes the progress form (right after), the task's data comes back to the close
 * callback as {"taskinfo": TaskInfo JSON}.
 */
public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(info.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + info.getJobInfo().getTaskClassname(), e);
        }
        Client.say((FormView) view, "job", info.getCaption());
        task.execute(RequestContext.get(), info.getJobInfo().getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setJobId(info.getJobInfo().getId());
        taskInfo.setTaskEnd(true);
        taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
        CloseCallBack cb = info.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            Client.later(() -> ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), returnData)));
        }
    }
}
