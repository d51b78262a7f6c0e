// Stand-in for the PBX host's module API.
package de.vertico.starface.module.core.model;

public enum VariableType {
	STRING,
	BOOLEAN,
	FILE_RESOURCE,
	STARFACE_ACCOUNT
}
