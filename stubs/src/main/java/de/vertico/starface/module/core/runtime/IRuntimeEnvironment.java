// Stand-in for the PBX host's module API.
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.persistence.PersistenceException;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * What the host hands a function when it runs it.
 */
public interface IRuntimeEnvironment {

	Log getLog();

	InvocationInfo getInvocationInfo();

	Hashtable<Object, Object> getScope(VariableScope scope);

	Provider provider();

	Persister getPersister();

	File findResourceFile(String name);

	interface InvocationInfo {
		ModuleInstance getModuleInstance();
	}

	interface Provider {
		<T> T fetch(Class<T> type);
	}

	interface Persister {
		Object getValue(String scope, String key) throws PersistenceException;

		void setValue(String scope, List<String> key, Object value) throws PersistenceException;
	}
}
