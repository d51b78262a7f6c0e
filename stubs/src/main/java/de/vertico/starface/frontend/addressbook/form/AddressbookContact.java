// Stand-in for the PBX host's module API.
package de.vertico.starface.frontend.addressbook.form;

import java.util.Map;
import java.util.TreeMap;

public class AddressbookContact {

	private String id;

	private String folder;

	private Map<String, DataEntry> contactProperties;

	private Map<String, DataEntry> propertyAddons;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setContactProperties(Map<String, DataEntry> contactProperties) {
		this.contactProperties = contactProperties;
	}

	public void setPropertyAddons(Map<String, DataEntry> propertyAddons) {
		this.propertyAddons = propertyAddons;
	}

	public boolean isDeleteable() {
		return true;
	}

	@Override
	public String toString() {
		return "contact in folder " + folder + " " + new TreeMap<>(contactProperties).values();
	}
}
