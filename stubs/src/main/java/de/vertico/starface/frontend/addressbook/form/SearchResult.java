// Stand-in for the PBX host's module API.
package de.vertico.starface.frontend.addressbook.form;

import java.util.List;

public class SearchResult {

	private final List<AddressbookContact> resultList;

	public SearchResult(List<AddressbookContact> resultList) {
		this.resultList = resultList;
	}

	public List<AddressbookContact> getResultList() {
		return resultList;
	}
}
