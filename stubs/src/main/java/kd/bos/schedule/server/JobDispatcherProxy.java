package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's job dispatcher: written from the project's calls only. A dispatched
 * job runs its task class on a thread of this JVM and is recorded as a sch_task (status BEGIN, then
 * COMPLETED with the task's data, or FAILED); stopTask asks the running task to stop. A held job (one
 * a job form shows) waits at each progress report until resumed or awaited. Schedules do not run on
 * a clock: the console fires them.
 */
public class JobDispatcherProxy {
    private static final Map<String, AbstractTask> RUNNING = new ConcurrentHashMap<>();
    private static final List<Thread> THREADS = new ArrayList<>();

    /** Runs the job's task now; returns the task id once the task has ended or waits on its work. */
    public String dispatch(JobInfo job) {
        return dispatch(job, false, null);
    }

    /** As above; a held job also returns when it waits at a progress report; onEnd runs when it ends. */
    public String dispatch(JobInfo job, boolean held, Runnable onEnd) {
        String taskId = UUID.randomUUID().toString();
        DynamicObject task = Meta.get("sch_task").getType().createInstance();
        task.setPkValue(taskId);
        if (Store.get().loadSingle("sch_job", job.getId()) == null) {
            DynamicObject record = Meta.get("sch_job").getType().createInstance();
            record.setPkValue(job.getId());
            record.set("name", job.getName());
            record.set("taskclassname", job.getTaskClassname());
            record.set("params", com.alibaba.fastjson.JSON.toJSONString(job.getParams()));
            Store.get().save(record);
        }
        task.set("job", Store.get().loadSingle("sch_job", job.getId()));
        task.set("taskid", taskId);
        task.set("status", "BEGIN");
        task.set("starttime", new Date());
        Store.get().save(task);
        AbstractTask instance;
        try {
            instance = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + job.getTaskClassname(), e);
        }
        RUNNING.put(taskId, instance);
        instance.hold(held);
        Thread t = new Thread(() -> {
            String status = "COMPLETED";
            try {
                // The task gets whatever RequestContext.get() returns; the run-by user, org and
                // language set on the JobInfo are never applied, unlike the platform, which runs
                // the job as that user.
                instance.execute(RequestContext.get(), job.getParams());
                task.set("data", instance.getCustomData() == null ? null : com.alibaba.fastjson.JSON.toJSONString(instance.getCustomData()));
            } catch (RuntimeException e) {
                status = "FAILED";
                task.set("data", String.valueOf(e.getMessage()));
            } finally {
                task.set("status", status);
                task.set("endtime", new Date());
                Store.get().save(task);
                if (onEnd != null) {
                    onEnd.run();
                }
                RUNNING.remove(taskId);
            }
        }, "task-" + taskId);
        t.setDaemon(true);
        synchronized (THREADS) {
            THREADS.add(t);
        }
        t.start();
        while (t.isAlive() && t.getState() != Thread.State.TIMED_WAITING && !instance.isWaiting()) {
            Thread.onSpinWait();
        }
        return taskId;
    }

    /** The host's part: a held job waiting at a progress report goes on until it waits again or ends. */
    public static void resume(String taskId) {
        AbstractTask task = RUNNING.get(taskId);
        if (task != null) {
            task.hold(true);
            while (RUNNING.containsKey(taskId) && !task.isWaiting()) {
                Thread.onSpinWait();
            }
        }
    }

    public TaskInfo queryTask(String taskId) {
        DynamicObject task = Store.get().loadSingle("sch_task", taskId);
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setJobId(task == null ? null : task.getString("job"));
        info.setStatus(task == null ? null : task.getString("status"));
        info.setTaskEnd(task != null && !"BEGIN".equals(task.getString("status")));
        info.setData(task == null ? null : task.getString("data"));
        return info;
    }

    public void stopTask(String taskId) {
        AbstractTask task = RUNNING.get(taskId);
        if (task != null) {
            task.setStop(true);
        }
    }

    /** The host's part: lets held jobs go and waits until every dispatched job has ended. */
    public static void awaitAll() {
        RUNNING.values().forEach(task -> task.hold(false));
        List<Thread> threads;
        synchronized (THREADS) {
            threads = new ArrayList<>(THREADS);
            THREADS.clear();
        }
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The host's part: a schedule (by id or number) is due; its job runs unless the schedule is disabled. */
    public static String fire(String scheduleId) {
        DynamicObject schedule = Store.get().loadSingle("sch_schedule", scheduleId);
        if (schedule == null) {
            List<DynamicObject> byNumber = kd.bos.stub.Query.load("sch_schedule", new kd.bos.orm.query.QFilter("number", "=", scheduleId).toArray());
            schedule = byNumber.isEmpty() ? null : byNumber.get(0);
        }
        if (schedule == null || !"1".equals(schedule.getString("status"))) {
            return null;
        }
        DynamicObject job = schedule.getDynamicObject("job");
        JobInfo info = new JobInfo();
        info.setId(job.getString("id"));
        info.setName(job.getString("name"));
        info.setTaskClassname(job.getString("taskclassname"));
        info.setParams(com.alibaba.fastjson.JSON.parseObject(job.getString("params")));
        return new JobDispatcherProxy().dispatch(info);
    }
}
