// Stand-in for the PBX host's module API.
package de.vertico.starface.persistence.connector.addressbook;

import de.vertico.starface.frontend.addressbook.form.AddressbookContact;
import de.vertico.starface.frontend.addressbook.form.SearchResult;
import de.vertico.starface.manager.beans.SearchBean;

public interface AddressBookInterface {

	AddressBookSettings getAddressbookSettings();

	/**
	 * Adds the contact to its folder and returns its new id.
	 */
	String addEntry(AddressbookContact contact, Integer accountId) throws AddressBookException;

	AddressbookContact getEntry(String id, Integer accountId);

	void deleteEntry(String id, Integer accountId) throws AddressBookException;

	SearchResult search(SearchBean searchBean, String searchText, boolean extended) throws AddressBookException;

	class AddressBookException extends Exception {

		public AddressBookException(String message) {
			super(message);
		}
	}
}
