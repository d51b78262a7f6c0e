// Stand-in for the PBX host's module API.
package de.vertico.starface.module.core.runtime;

public enum VariableScope {
	Instance
}
