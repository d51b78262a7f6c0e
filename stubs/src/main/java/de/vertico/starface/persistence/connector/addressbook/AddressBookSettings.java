// Stand-in for the PBX host's module API.
package de.vertico.starface.persistence.connector.addressbook;

import de.vertico.starface.persistence.hibernate.addressbook.AddressbookelementHb;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AddressBookSettings {

	/**
	 * One element for each field of a contact.
	 */
	public List<AddressbookelementHb> getFullElementList() {
		return Stream.of("title", "firstname", "familyname", "company", "phone", "fax", "mobile", "e-mail",
				"url", "messager", "street", "postcode", "city", "homephone", "fax2", "mobile2", "e-mail2",
				"url2", "messager2", "street2", "postcode2", "city2")
				.map(AddressbookelementHb::new)
				.collect(Collectors.toList());
	}
}
