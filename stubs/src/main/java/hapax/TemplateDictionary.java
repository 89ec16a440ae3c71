package hapax;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the hapax template library's dictionary: the variables a template is filled with.
 */
public class TemplateDictionary {

    private final Map<String, String> variables = new HashMap<>();

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    public String getVariable(String name) {
        return variables.get(name);
    }
}
