// Stand-in for the PBX host: runs one function of the module as the host does.
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * Usage: ExampleHost &lt;function class&gt; [name=value ...]
 * <p>
 * Sets each input variable of the function that the pairs name, runs it with a module instance
 * that holds the pairs, and prints that instance's input variables. The log goes to the console
 * at info level, or at the level of the system property
 * org.apache.commons.logging.simplelog.defaultlog.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		Map<String, String> values = new LinkedHashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			values.put(pair[0], pair.length > 1 ? pair[1] : "");
		}

		IBaseExecutable function = (IBaseExecutable) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		for (Field field : function.getClass().getFields()) {
			String value = values.get(field.getName());
			if (value != null && field.isAnnotationPresent(InputVar.class)) {
				if (field.getType() == Integer.class || field.getType() == int.class) {
					field.set(function, Integer.valueOf(value));
				} else if (field.getType() == boolean.class) {
					field.set(function, Boolean.parseBoolean(value));
				} else {
					field.set(function, value);
				}
			}
		}

		ModuleInstance instance = new ModuleInstance("example", values);
		function.execute(new RuntimeEnvironment(new SimpleLog(args[0]), instance));
		System.out.println(instance.getInputVars());
	}
}
