// Stand-in for the PBX host's module API: the runtime environment, in memory.
package de.vertico.starface.module.core.runtime;

import de.starface.license.manager.LicenseComponent;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.persistence.connector.addressbook.AddressBookHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * The environment that a function runs in: its module instance, the host's components
 * (a licence component and an in-memory address book), variable scopes and a persister
 * that last as long as this object, and module resources as files in the working directory.
 */
public class RuntimeEnvironment implements IRuntimeEnvironment, IRuntimeEnvironment.InvocationInfo,
		IRuntimeEnvironment.Provider, IRuntimeEnvironment.Persister {

	private final Log log;

	private final ModuleInstance moduleInstance;

	private final Map<Class<?>, Object> components = new HashMap<>();

	private final Map<VariableScope, Hashtable<Object, Object>> scopes = new EnumMap<>(VariableScope.class);

	private final Map<List<String>, Object> persisted = new HashMap<>();

	public RuntimeEnvironment(Log log, ModuleInstance moduleInstance) {
		this.log = log;
		this.moduleInstance = moduleInstance;
		components.put(LicenseComponent.class, new LicenseComponent());
		components.put(AddressBookHandler.class, new AddressBookHandler());
	}

	@Override
	public Log getLog() {
		return log;
	}

	@Override
	public InvocationInfo getInvocationInfo() {
		return this;
	}

	@Override
	public ModuleInstance getModuleInstance() {
		return moduleInstance;
	}

	@Override
	public synchronized Hashtable<Object, Object> getScope(VariableScope scope) {
		return scopes.computeIfAbsent(scope, s -> new Hashtable<>());
	}

	@Override
	public Provider provider() {
		return this;
	}

	@Override
	public <T> T fetch(Class<T> type) {
		return type.cast(components.get(type));
	}

	@Override
	public Persister getPersister() {
		return this;
	}

	@Override
	public synchronized Object getValue(String scope, String key) {
		return persisted.get(List.of(scope, key));
	}

	@Override
	public synchronized void setValue(String scope, List<String> key, Object value) {
		List<String> path = new ArrayList<>();
		path.add(scope);
		path.addAll(key);
		persisted.put(path, value);
	}

	@Override
	public File findResourceFile(String name) {
		return name == null || name.isEmpty() ? null : new File(name);
	}
}
