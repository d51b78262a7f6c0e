// Stand-in for the PBX host's module API.
package de.vertico.starface.persistence.connector.addressbook;

public class AddressBookHandler {

	private final AddressBookInterface addressBookInterface = new InMemoryAddressBook();

	public AddressBookInterface getAddressBookInterface() {
		return addressBookInterface;
	}
}
