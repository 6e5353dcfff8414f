package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

/** Stand-in for the platform's wizard (steps) control: each step's status as the plug-in set it. */
public class Wizard extends Container {
    private final List<WizardStepsListener> listeners = new ArrayList<>();
    private final Map<Integer, String> steps = new TreeMap<>();

    public void addWizardStepsListener(WizardStepsListener listener) {
        listeners.add(listener);
    }

    public void setWizardCurrentStep(Map<String, Object> step) {
        steps.put((Integer) step.get("currentStep"), String.valueOf(step.get("currentStatus")));
    }

    public Map<Integer, String> getSteps() {
        return steps;
    }

    /** The client reports that a step was reached. */
    public void stepReached(int step) {
        for (WizardStepsListener l : new ArrayList<>(listeners)) {
            l.update(new StepEvent(this, step));
        }
    }
}
