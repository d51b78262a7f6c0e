// Stand-in for the PBX host's module API: an address book in memory.
package de.vertico.starface.persistence.connector.addressbook;

import de.vertico.starface.frontend.addressbook.form.AddressbookContact;
import de.vertico.starface.frontend.addressbook.form.SearchResult;
import de.vertico.starface.manager.beans.SearchBean;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Contacts by id, each in its folder.
 */
public class InMemoryAddressBook implements AddressBookInterface {

	private final AddressBookSettings settings = new AddressBookSettings();

	private final Map<String, AddressbookContact> contacts = new LinkedHashMap<>();

	private int lastId = 0;

	@Override
	public AddressBookSettings getAddressbookSettings() {
		return settings;
	}

	@Override
	public synchronized String addEntry(AddressbookContact contact, Integer accountId) {
		contact.setId(Integer.toString(++lastId));
		contacts.put(contact.getId(), contact);
		return contact.getId();
	}

	@Override
	public synchronized AddressbookContact getEntry(String id, Integer accountId) {
		return contacts.get(id);
	}

	@Override
	public synchronized void deleteEntry(String id, Integer accountId) throws AddressBookException {
		if (contacts.remove(id) == null) {
			throw new AddressBookException("No contact with id " + id);
		}
	}

	/**
	 * The contacts of the bean's search base, from its start index, at most its page size.
	 */
	@Override
	public synchronized SearchResult search(SearchBean searchBean, String searchText, boolean extended) {
		return new SearchResult(contacts.values().stream()
				.filter(contact -> searchBean.getSearchBase().equals(contact.getFolder()))
				.skip(searchBean.getStartIndex())
				.limit(searchBean.getPageSize())
				.collect(Collectors.toList()));
	}
}
