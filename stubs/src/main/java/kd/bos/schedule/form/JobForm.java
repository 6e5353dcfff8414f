package kd.bos.schedule.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.stub.Client;

/**
 * Stand-in for the platform's job form, and the plug-in of its form sch_jobform: dispatch shows the
 * form while the job runs in the background, with a stop button (btnstop) when the job can stop. A
 * job that can stop waits at each progress report until the user acts: btnstop runs the job's click
 * class, and the job goes on to see the stop; the console's wait lets it run to its end. When the
 * job ends, the form closes and returns {"taskinfo": TaskInfo JSON} to the close callback.
 */
public class JobForm extends AbstractFormPlugin {
    private static JobFormInfo opening;
    private JobFormInfo info;
    private String taskId;

    public static void dispatch(JobFormInfo info, IFormView view) {
        Client.say((FormView) view, "job", info.getCaption());
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sch_jobform");
        param.setCaption(info.getCaption());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(info.getCloseCallBack());
        opening = info;
        view.showForm(param);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnstop");
    }

    @Override
    public void afterBindData(EventObject e) {
        info = opening;
        getView().setVisible(info.isCanStop(), "btnstop");
        taskId = new JobDispatcherProxy().dispatch(info.getJobInfo(), info.isCanStop(), () -> Client.later(this::finish));
    }

    @Override
    public void click(EventObject evt) {
        try {
            AbstractTask click = (AbstractTask) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
            click.execute(RequestContext.get(), info.getJobInfo().getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + info.getClickClassName(), e);
        }
        JobDispatcherProxy.resume(taskId);
    }

    private void finish() {
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(new JobDispatcherProxy().queryTask(taskId)));
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
