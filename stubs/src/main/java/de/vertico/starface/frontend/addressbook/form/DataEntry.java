// Stand-in for the PBX host's module API.
package de.vertico.starface.frontend.addressbook.form;

/**
 * One property of a contact.
 */
public class DataEntry {

	private final String key;

	private final String value;

	private boolean hasAddon;

	public DataEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public void setHasAddon(boolean hasAddon) {
		this.hasAddon = hasAddon;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
