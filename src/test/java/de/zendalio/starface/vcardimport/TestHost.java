/*
 * Runs a module function in an in-memory RuntimeEnvironment and returns what it logged as text,
 * for tests to assert on. The constructor builds the environment around a module instance that
 * holds the given input variables, and run executes the function there.
 */
package de.zendalio.starface.vcardimport;

import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.RuntimeEnvironment;

import java.util.Map;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * Runs a function as the host does, in the stand-in's runtime environment, and keeps what it logged.
 */
class TestHost {

	static final String INSTANCE_ID = "test";

	final StringBuffer logged = new StringBuffer();

	final RuntimeEnvironment env;

	TestHost(Map<String, ?> inputVars) {
		SimpleLog log = new SimpleLog("test") {
			@Override
			protected void log(int type, Object message, Throwable t) {
				logged.append(message).append('\n');
			}
		};
		// SimpleLog calls log only for enabled levels, so this lets debug and trace messages into
		// the buffer too.
		log.setLevel(SimpleLog.LOG_LEVEL_ALL);
		env = new RuntimeEnvironment(log, new ModuleInstance(INSTANCE_ID, inputVars));
	}

	String run(IBaseExecutable function) throws Exception {
		function.execute(env);
		// The buffer is never cleared, so a second run on the same host returns both runs' output.
		return logged.toString();
	}
}
