package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
