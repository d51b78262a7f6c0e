// Stand-in for the PBX host's module API.
package de.vertico.starface.module.core.model;

/**
 * An input variable of a module instance.
 */
public class Variable {

	private Object value;

	public Variable(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
