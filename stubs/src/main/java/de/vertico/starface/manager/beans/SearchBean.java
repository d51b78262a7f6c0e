// Stand-in for the PBX host's module API.
package de.vertico.starface.manager.beans;

/**
 * What to search the address book for: a folder, for an account, one page of it.
 */
public class SearchBean {

	private String searchBase;

	private Integer accountId;

	private int startIndex;

	private int pageSize;

	public String getSearchBase() {
		return searchBase;
	}

	public void setSearchBase(String searchBase) {
		this.searchBase = searchBase;
	}

	public void setAccountId(Integer accountId) {
		this.accountId = accountId;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
