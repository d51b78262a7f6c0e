// Stand-in for the PBX host's module API.
package de.vertico.starface.persistence.hibernate.addressbook;

/**
 * A field of the address book.
 */
public class AddressbookelementHb {

	private final String field;

	public AddressbookelementHb(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}
}
