// Stand-in for the PBX host's module API.
package de.vertico.starface.module.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configured instance of a module, with its input variables by name.
 */
public class ModuleInstance {

	private final String id;

	private final Map<String, Variable> inputVars = new LinkedHashMap<>();

	public ModuleInstance(String id, Map<String, ?> values) {
		this.id = id;
		values.forEach((name, value) -> inputVars.put(name, new Variable(value)));
	}

	public String getId() {
		return id;
	}

	public Object getInputVarValue(String name) {
		Variable var = inputVars.get(name);
		return var == null ? null : var.getValue();
	}

	public Variable getInputVar(String name) {
		return inputVars.get(name);
	}

	public Map<String, Variable> getInputVars() {
		return inputVars;
	}
}
