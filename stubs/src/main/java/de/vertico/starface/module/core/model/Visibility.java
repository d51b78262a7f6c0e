// Stand-in for the PBX host's module API.
package de.vertico.starface.module.core.model;

public enum Visibility {
	Private
}
