/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** The named string values an operation is called with. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
