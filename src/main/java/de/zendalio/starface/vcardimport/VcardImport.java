/*
 * Imports contacts from a local file, an HTTP URL or a CardDAV collection into the STARFACE
 * address book, parsing them as vCard, xCard or hCard with ez-vcard. execute picks the source from
 * the input variables, optionally clears the target folder, passes each stream through
 * handleInputStream to importAddress, then removes contacts the source no longer lists. Between
 * runs it persists, per module instance, source and folder, a map from contact UID to etag,
 * last-modified time and STARFACE entry id, plus the CardDAV folder etag, so later runs can skip
 * unchanged entries and replace changed ones. Without a matching license code every write is only
 * logged, and a per-instance lock keeps runs of one instance from overlapping.
 */
package de.zendalio.starface.vcardimport;

import com.github.sardine.DavPrincipal;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.github.sardine.impl.SardineImpl;

import de.starface.license.manager.LicenseComponent;
import de.vertico.starface.StarfaceReleaseInfo;
import de.vertico.starface.frontend.addressbook.form.AddressbookContact;
import de.vertico.starface.frontend.addressbook.form.DataEntry;
import de.vertico.starface.frontend.addressbook.form.SearchResult;
import de.vertico.starface.manager.beans.SearchBean;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.VariableScope;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.persistence.PersistenceException;
import de.vertico.starface.persistence.connector.addressbook.AddressBookHandler;
import de.vertico.starface.persistence.connector.addressbook.AddressBookInterface;
import de.vertico.starface.persistence.connector.addressbook.AddressBookSettings;
import de.vertico.starface.persistence.hibernate.addressbook.AddressbookelementHb;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameters.AddressTypeParameter;
import ezvcard.parameters.ImppTypeParameter;
import ezvcard.parameters.TelephoneTypeParameter;
import ezvcard.types.AddressType;
import ezvcard.types.EmailType;
import ezvcard.types.ImppType;
import ezvcard.types.OrganizationType;
import ezvcard.types.RawType;
import ezvcard.types.StructuredNameType;
import ezvcard.types.TelephoneType;
import ezvcard.types.UrlType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "VCard Import")
public class VcardImport implements IBaseExecutable{

	/**
	 * Account id used for the import when accountId is 0 and the folder is not "private"; it is
	 * also the default of accountId.
	 */
	private static int ADMIN_ACCOUNT_ID = -1;

	/**
	 * execute compares this with "File", "HTTP-URL", "SMB", "CardDAV-URL" and "No Import"; any
	 * other value returns without importing or persisting anything.
	 */
	@InputVar(label ="Source", description = "Address source")
	public String source = "File";

	/**
	 * "xCard (XML)" and "hCard (Html)" choose those parsers in handleInputStream; every other
	 * value is parsed as plaintext vCard.
	 */
	@InputVar(label ="Format", description = "Parsing format")
	public String format = "vCard (Plaintext)";

	/**
	 * Used as the folder of each new contact and as the search base when clearing; "private"
	 * requires accountId to be non-zero.
	 */
	@InputVar(label ="Folder", description = "Folder to use for addressbook import")
	public String folder = "all";

	/**
	 * Owner account passed to every add, get, delete and search call; 0 is remapped in execute.
	 */
	@InputVar(label ="User", description = "STARFACE Account of the private folder", type = VariableType.STARFACE_ACCOUNT)
	public Integer accountId = ADMIN_ACCOUNT_ID;

	/**
	 * When false, cleanUpLocalAddressbook runs after a successful read and deletes contacts that
	 * were recorded last run but not seen in this one.
	 */
	@InputVar(label ="Keep removed addresses", description = "Do not remove addresses that have been removed from the import source", type = VariableType.BOOLEAN)
	public boolean keepRemovedAddresses = false;

	@InputVar(label ="Merge duplicates", description = "Try to merge duplicate address book entries", type = VariableType.BOOLEAN)
	public boolean mergeDuplicates = true;

	/**
	 * When true, the folder is emptied after the source has been reached and before any contact is
	 * added.
	 */
	@InputVar(label ="Clear addressbook", description = "Clear addressbook prior to import", type = VariableType.BOOLEAN)
	public boolean clear = false;

	/**
	 * Resolved through context.findResourceFile; it is also the source name inside the persistence
	 * keys for the File source.
	 */
	@InputVar(label ="File", description = "Addressbook file", type = VariableType.FILE_RESOURCE)
	public String fileResource;

	/**
	 * Request target for HTTP-URL and CardDAV-URL; relative CardDAV hrefs are resolved against it,
	 * and it forms the persistence keys for those sources.
	 */
	@InputVar(label ="URL", description = "URL for the request")
	public String url;

	/**
	 * A blank value means no credentials are set on either HTTP client.
	 */
	@InputVar(label ="Username", description = "Username if the host requires authentication")
	public String userName;

	/**
	 * Trimmed to an empty string when null, and only read when userName is not blank.
	 */
	@InputVar(label ="Password", description = "Password if the host requires authentication")
	public String password;

	@InputVar(label ="Instead of the given password, use the user's password from the internal database", type = VariableType.BOOLEAN)
	public boolean useStarfaceUserPassword = false;

	/**
	 * Only the CardDAV branch reads this; false makes it use LessSecureSardineImpl instead of
	 * SardineFactory.
	 */
	@InputVar(label ="Strict HTTPS", description = "Do not accept all hostnames and certificates", type = VariableType.BOOLEAN)
	public boolean strictHttps = true;

	/**
	 * When true, handleDavResources ignores an unchanged folder etag and checks every entry's own
	 * etag and date.
	 */
	@InputVar(label ="Do not trust folder etag", type = VariableType.BOOLEAN)
	public boolean dontTrustFolderEtag = false;

	@InputVar(label ="Enable Compression", type = VariableType.BOOLEAN)
	public boolean enableCompression = true;

	@InputVar(label ="Preemptive Auth", type = VariableType.BOOLEAN)
	public boolean enablePreemptiveAuth = false;

	/**
	 * When true, CardDAV entries whose content type does not mention vcard are parsed anyway.
	 */
	@InputVar(label ="Ignore Mime Type", type = VariableType.BOOLEAN)
	public boolean ignoreMimeType = false;

	/**
	 * Compared with the hex SHA-256 digest computed in isLicensed; null never matches.
	 */
	@InputVar(label ="License Code")
	public String licenseCode;



	/**
	 * findUid checks these extended property names in this order, taking the first non-empty
	 * value, before falling back to the parsed UID property.
	 */
	private static final List<String> UID_TYPES = Collections.unmodifiableList(new ArrayList<String>() {{
		add("X-ABUID");
		add("X-UID");
		add("X-ID");
		add("UID");
	}});

	/**
	 * Fetched from AddressBookHandler at the start of each locked run; every add, get, delete and
	 * search goes through it.
	 */
	private AddressBookInterface addressBookInterface;

	/**
	 * Supplies the list of address book fields that importAddress fills for each contact.
	 */
	private AddressBookSettings addressBookSettings;

	private Log log;

	/**
	 * Keys of the per-contact record map stored under each UID in the persisted map; lastModified
	 * holds epoch milliseconds as a decimal string.
	 */
	private static final String ETAG_KEY = "etag";
	private static final String LAST_MODIFIED_KEY = "lastModified";
	private static final String STARFACE_ACCOUNT_KEY = "sfAccountId";

	/**
	 * Record map from the previous run, keyed by contact UID; null when there was no previous run,
	 * the stored value was not a HashMap, or reading failed, in which case every contact is
	 * treated as new.
	 */
	private HashMap<String, HashMap<String, String>> previousAbDatabase;
	/**
	 * Record map built during this run, created lazily with room for 300 entries; it stays null
	 * when nothing is imported or carried over, which makes cleanUpLocalAddressbook delete nothing
	 * and leaves the stored map unchanged.
	 */
	private HashMap<String, HashMap<String, String>> newAbDatabase;
	/**
	 * Folder etag stored by the last CardDAV run; equality with newDavEtag lets handleDavResources
	 * skip the whole collection.
	 */
	private String previousDavEtag;
	private String newDavEtag;

	/**
	 * Computed once per execute; importAddress, clearAddressbook, cleanUpLocalAddressbook and the
	 * persistence step all consult it.
	 */
	private boolean licensed = false;

	/**
	 * Shared through the instance variable scope so that concurrent runs of one module instance
	 * contend for the same lock object.
	 */
	private ReentrantLock lock;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		try {
			// Lowers the import thread's priority; a refusal is ignored because the import works
			// either way.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		} catch (Exception ignored) {
		}

		log = context.getLog();

		licensed = isLicensed(context);

		if (!licensed) {
			log.info("Please enter a valid license key if you want to import addresses. For now I'm showing you what I would have imported...");
		}
		// Falls back to "INSTANCE" when there is no module instance; the same string names the
		// lock and the persister scope.
		String scope = "INSTANCE";
		ModuleInstance instance = context.getInvocationInfo().getModuleInstance();
		if(instance != null) {
			scope = instance.getId();
		}
		Hashtable<Object, Object> varContext = context.getScope(VariableScope.Instance);

		// Synchronizing on the class makes lookup and creation atomic, so two runs cannot each
		// create their own lock for the same key; putting it back lets later runs find this
		// object.
		synchronized (VcardImport.class) {
			log.debug("Using instancelock " + scope);
			lock = (ReentrantLock) varContext.get("instancelock" + scope);
			if(lock == null){
				lock = new ReentrantLock();
			}
			varContext.put("instancelock" + scope, lock);

		}
		try {
			// Waits up to 10 seconds; if another run of this instance still holds the lock, this
			// run logs and returns without importing.
			if (lock.tryLock(10, TimeUnit.SECONDS)) {
				try {

					//Prepare operation
					addressBookInterface = context.provider().fetch(AddressBookHandler.class).getAddressBookInterface();
					addressBookSettings = addressBookInterface.getAddressbookSettings();

					// An unset user (0) is only acceptable for shared folders; for "private" the
					// run stops before touching the address book.
					if (accountId == 0) {
						if ("private".equals(folder)) {
							log.info("Importing into a private folder requires a user account to be specified. Please tell me where to put it!");
							return;
						} else {
							accountId = ADMIN_ACCOUNT_ID ;
						}
					}
					if ("private".equals(folder)) {

					}

					// Combined with source and folder into the persistence keys, e.g. source
					// "File", fileResource "x.vcf", folder "all" gives "csd-File-x.vcf-all" and
					// "dav-etag-File-x.vcf-all"; changing any of the three starts change tracking
					// afresh.
					String sourceName;
					if ("File".equals(source)) {
						sourceName = fileResource;
					} else {
						sourceName = url;
					}


					try {
						Object pObject = context.getPersister().getValue(scope, "csd-" + source + "-" +
								sourceName + "-" + folder);
						// Any stored value that is not a HashMap leaves previousAbDatabase null,
						// so the run behaves like a first import.
						if (pObject instanceof HashMap) {
							previousAbDatabase = (HashMap<String, HashMap<String, String>>) pObject;
						}

						previousDavEtag = (String) context.getPersister().getValue(scope, "dav-etag-" + source + "-" +
								sourceName + "-" + folder);

						if (previousAbDatabase != null) {
							log.debug("Previous run detected");
						} else {
							log.debug("No previous run detected");
						}

					} catch (PersistenceException pe) {
						// Reading failed, so previousAbDatabase may stay null and all contacts are
						// imported again instead of only changed ones.
						log.warn("Could not read persisted sync data of this " +
								"addressbook. Change-tracking disabled. " +
								"Reimporting entire data. This might take a while.",
								pe);
					}

					InputStream inputStream = null;


					if ("File".equals(source)) { //FILE
						// A resource that cannot be resolved returns silently, before clearing, so
						// the folder is not emptied for a missing file.
						File inputFile = context.findResourceFile(fileResource);
						if (inputFile == null) {
							return;
						} else if (!(inputFile.exists() && inputFile.canRead())) {
							log.warn("Reading File failed.");
							return;
						}
						// Clearing comes after the file has been checked, and clearAddressbook
						// also empties previousAbDatabase, so importAddress does not try to delete
						// by ids that are already gone.
						if (clear) {
							clearAddressbook();
						}

						inputStream = new FileInputStream(inputFile);

						handleInputStream(inputStream, fileResource);

						// Runs only after every card has been imported, because it compares
						// against the complete newAbDatabase.
						if (!keepRemovedAddresses) {
							cleanUpLocalAddressbook();
						}
					} else if ("HTTP-URL".equals(source)) { //HTTP

						HttpClient httpClient = new HttpClient();
						GetMethod get = new GetMethod(url);

						// Credentials apply to any host and realm; with a blank user name they are
						// explicitly set to null.
						if (StringUtils.isNotBlank(userName)) {
							httpClient.getState().setCredentials(
									AuthScope.ANY,
									new UsernamePasswordCredentials(userName,
											StringUtils.trimToEmpty(password)));
						} else {
							httpClient.getState().setCredentials(AuthScope.ANY,
									null);
						}

						get.getParams().setParameter("http.useragent",
								"STARFACE/" + StarfaceReleaseInfo.getVersion() + " (AddressBookImport)");

						// Any status other than 200 logs and returns before clearing, so a failing
						// server leaves the folder untouched.
						int status = httpClient.executeMethod(get);

						if (status == 200) {
							inputStream = get.getResponseBodyAsStream();
							if (inputStream == null) {
								log.warn("InputStream is null. There's nothing to read!");
								return;
							}

							if (clear) {
								clearAddressbook();
							}

							// The URL is normalized before being passed on as the import source
							// name.
							handleInputStream(inputStream, URI.create(url).normalize().toASCIIString());

							if (!keepRemovedAddresses) {
								cleanUpLocalAddressbook();
							}
						} else {
							log.warn("Reading HTTP-URL failed. Status: " + status + " " + url);
							get.releaseConnection();
							return;
						}
					} else if ("SMB".equals(source)) {

					} else if ("CardDAV-URL".equals(source)) {
						// Four cases: with or without credentials, each with SardineFactory under
						// strict HTTPS or LessSecureSardineImpl otherwise.
						Sardine sardine = null;

						if (StringUtils.isNotBlank(userName)) {

							if (strictHttps) {
								sardine = SardineFactory.begin(userName, StringUtils.trimToEmpty(password));
							} else {
								log.info("StrictHttps turned off");
								sardine = new LessSecureSardineImpl(userName, StringUtils.trimToEmpty(password));
							}
						} else {
							if (strictHttps) {
								sardine = SardineFactory.begin();
							} else {
								log.debug("StrictHttps turned off");
								sardine = new LessSecureSardineImpl();
							}

						}
						if (enableCompression) {
							log.debug("Compression enabled");
							sardine.enableCompression();
						} else {
							log.debug("Compression disabled");
							sardine.disableCompression();
						}

						// Preemptive authentication is bound to the host part of url; if the URL
						// cannot be parsed the failure is only logged and the import continues.
						if (enablePreemptiveAuth) {
							try {
								sardine.enablePreemptiveAuthentication(
										new URI(url).getHost());
							} catch (Exception e) {
								log.warn("Could not enable preemptive authentication for " + url, e);
							}
						}

						List<DavResource> davResources;
						try {
							// Sardine lists at depth 1, returning the collection itself followed
							// by its members; handleDavResources depends on the collection being
							// at index 0.
							davResources = sardine.list(url);
						} catch (Exception e) {
							log.error("Failure querying URL " + url +
									", Message: " + e.getMessage());
							return;
						}


						// This loop sends extra principal requests per resource and only logs what
						// it finds; it does not affect what is imported.
						for (DavResource res : davResources) {
							URI absUri = URI.create(url).resolve(res.getHref());
							List<String> principals = sardine.getPrincipalCollectionSet(absUri.toASCIIString());
							for (String principal : principals) {
								log.debug("Found Principal: " + principal);
								List<DavPrincipal> davPrincipals =
										sardine.getPrincipals(absUri.resolve(principal).toASCIIString());
								for (DavPrincipal davPrincipal : davPrincipals) {
									log.debug(" DisplayName: " + davPrincipal.getDisplayName());
									log.debug(" Value: " + davPrincipal.getValue());
								}

							}

						}

						// Clearing happens only after the listing succeeded, so an unreachable
						// server leaves the folder as it was.
						if(clear) {
							clearAddressbook();
						}

						handleDavResources(sardine, davResources, URI.create(url).normalize().toASCIIString());

						if (!keepRemovedAddresses) {
							cleanUpLocalAddressbook();
						}

					} else if ("No Import".equals(source)) {
						if (clear) {
							clearAddressbook();
						}
					} else {
						// Unknown source values end the run here, before the persistence step.
						return;
					}


					try {
						// Maps are only saved when licensed, so an unlicensed dry run never
						// records contacts it did not add; a null map keeps the previously stored
						// one.
						if (newAbDatabase != null && licensed) {
							context.getPersister().setValue(scope,
									Collections.singletonList("csd-" + source + "-" + sourceName + "-" + folder),
									newAbDatabase
							);

						}

						// Stored separately so the next CardDAV run can compare folder etags
						// before listing entries.
						if (newDavEtag != null && licensed) {
							context.getPersister().setValue(scope,
									Collections.singletonList("dav-etag-" + source + "-" + sourceName + "-" + folder),
									newDavEtag
							);
						}
					} catch (PersistenceException pe) {
						log.warn("Could not save persistence data. Change-tracking" +
								" will not be available for future imports.",
								pe);
					}


				} finally {
					// Runs on every early return inside the locked block, so a failed import never
					// leaves the instance lock held.
					lock.unlock();
					lock = null;
				}
			} else {

				log.debug("Another import session is currently running. Abort...");
			}

		} catch (InterruptedException ie) {
			log.debug("Interrupted");
		}
	}


	/**
	 * File and HTTP sources have no per-entry uid, etag or date, so importAddress derives the uid
	 * with findUid and records a null etag.
	 */
	private boolean handleInputStream(InputStream inputStream, String importSource) {
		return handleInputStream(inputStream, importSource, null, null, null);
	}

	/**
	 * Parses every card in the stream with the chosen format, always closes the stream, then
	 * imports each card; returns false on a parse failure, when no card was found, or when any
	 * card failed to insert.
	 */
	private boolean handleInputStream(InputStream inputStream, String importSource,
	                                  String uid, String etag, Date lastModified) {
		List<VCard> vcards;
		List<List<String>> warnings = new ArrayList<>();

		try {
			if (this.format.equals("xCard (XML)")) {
				log.debug("Trying to parse an XML stream...");
				vcards = Ezvcard.parseXml(inputStream).warnings(warnings).all();
			} else if (this.format.equals("hCard (Html)")) {
				log.debug("Trying to parse an HTML stream...");
				vcards = Ezvcard.parseHtml(inputStream).warnings(warnings).all();
			} else {
				log.debug("Trying to parse a plaintext stream...");
				vcards = Ezvcard.parse(inputStream).warnings(warnings).all();
			}
		} catch (Exception e) {
			log.error("Error parsing vcard(s): ", e);
			return false;
		} finally {
			// Closing happens in finally so the stream is released even when parsing throws; close
			// errors are ignored.
			try {
				inputStream.close();
			} catch (IOException ignore) {
			}
		}


		final int numberOfAddresses = vcards.size();
		if (numberOfAddresses == 0) {
			log.info("Unable to parse an address book entry.");
			return false;
		}

		log.info("Inserting " + numberOfAddresses + " address(es) into the STARFACE address book.");

		// One card returns on failure at once; several cards continue past failed ones so one bad
		// entry does not block the rest.
		if (numberOfAddresses == 1) {
			try {
				importAddress(vcards.get(0), uid, etag, lastModified);
			} catch (AddressBookInterface.AddressBookException abe) {
				log.error("Error inserting addressbook entry: ", abe);
				return false;
			}
		} else if (numberOfAddresses > 1) {
			boolean inserted = true;
			for (VCard vcard : vcards) {
				try {
					importAddress(vcard, uid, etag, lastModified);
				} catch (AddressBookInterface.AddressBookException abe) {
					log.error("Error inserting addressbook entry: ", abe);
					inserted = false;
				}
			}

			return inserted;
		}

		return true;
	}

	/**
	 * Uses index 0 of the listing as the collection and the remaining entries as contacts,
	 * skipping everything when the folder etag is unchanged, and otherwise downloading only
	 * entries with no record, a different etag or a newer modification date.
	 */
	private void handleDavResources(Sardine sardine, List<DavResource> davResources, String source) {
		final int size = davResources.size();

		if (size < 1) {
			log.info("No DAV entries found. Quitting.");
			return;
		}

		DavResource parentResource = davResources.get(0);
		// Set before the unchanged check, so the folder etag is persisted even when this method
		// returns early.
		newDavEtag = parentResource.getEtag();

		if (dontTrustFolderEtag) {
			log.info("Not trusting folder etag. Checking each entry.");

		} else if (previousDavEtag != null && previousDavEtag.equals(newDavEtag)) {
			log.info("No changes since last import.");
			return;
		} else if (newDavEtag != null && StringUtils.isNotBlank(newDavEtag)) {
			log.info("Changes detected (Previous etag: " + previousDavEtag +
					" New etag: " + newDavEtag +
					" Last change: " + parentResource.getModified() +
					"). Looking for changed entries...");
		}

		log.info("Found " + (size - 1) + " DAV entries on the server. Starting to parse them...");

		// Starts at 1 because index 0 is the collection itself.
		for (int i = 1; i < size; i++) {
			DavResource resource = davResources.get(i);
			URI href = resource.getHref();
			String name = resource.getName();
			Date lastModificationDate = resource.getModified();
			// For CardDAV the resource name serves as the UID, so records are keyed by file name
			// and findUid is never consulted for these entries.
			String uid = resource.getName();
			String etag = resource.getEtag();
			final String mimeType = resource.getContentType();
			String uid2Etag = null;
			Date recordedModDate = null;

			if (previousAbDatabase != null && previousAbDatabase.containsKey(uid)) {

				HashMap<String, String> data = previousAbDatabase.get(uid);

				if (data != null) {
					uid2Etag = data.get(ETAG_KEY);
					if (data.get(LAST_MODIFIED_KEY) != null) {
						recordedModDate = new Date();
						// The stored value is epoch milliseconds as a decimal string, written by
						// importAddress.
						recordedModDate.setTime(Long.parseLong(data.get(LAST_MODIFIED_KEY)));
					}
				}
			}

			//Skip non-vcard files unless mime type checks are disabled; entries without a mime type are parsed
			if (StringUtils.isNotBlank(mimeType) &&
					!StringUtils.containsIgnoreCase(mimeType, "vcard") && !ignoreMimeType) {
				// Skipped entries are not carried into newAbDatabase, so a contact imported
				// earlier from such an entry is removed by cleanup.
				log.info("Found a file with mime type " + mimeType +
						" (expected text/vcard). You can force parsing this " +
						"file by activating the 'Ignore Mime Type' option.");
				continue;
			}

			//Keep the recorded entry until a download replaces it, so that a failed one doesn't remove the local contact
			if (previousAbDatabase != null && previousAbDatabase.containsKey(uid)) {
				HashMap<String, String> d = previousAbDatabase.get(uid);

				if (newAbDatabase == null) {
					newAbDatabase = new HashMap<>(300);
				}

				// If the download below succeeds, importAddress replaces this carried-over record
				// with the new etag and entry id.
				newAbDatabase.put(uid, d);
			}

			//Handle file
			if ((uid2Etag == null && recordedModDate == null) ||
					(uid2Etag != null && !uid2Etag.equals(etag)) ||
					(recordedModDate != null && lastModificationDate != null &&
							recordedModDate.before(lastModificationDate))) {

				// Downloads when there is no record, when the recorded etag differs (e.g. "e1"
				// recorded, "e2" on the server), or when the recorded date is before the server's
				// date; an entry with matching etag and no newer date is left alone.
				log.info("Downloading entry " + name + " (mime: " + mimeType +
						", etag: " + etag +
						", modificationDate: " + lastModificationDate +
						", href: " + href + ")");

				try {
					// Hrefs with scheme and host are used as they are; others are resolved against
					// url.
					if (href.getHost() != null && href.getScheme() != null) {
						log.debug("Absolute URL");
						handleInputStream(sardine.get(href.toASCIIString()), source, uid, etag, lastModificationDate);
					} else {
						log.debug("Relative URL");
						URI absUri = URI.create(url).resolve(href);
						handleInputStream(sardine.get(absUri.toASCIIString()), source, uid, etag, lastModificationDate);
					}
				} catch (IOException ioe) {
					// Failures are logged and the loop continues; the carried-over record keeps
					// the existing local contact from being cleaned up.
					log.error("IOException while fetching addressbook entry", ioe);
				} catch (Exception e) {
					log.error("Exception while fetching addressbook entry", e);
				}

			}
		}
		log.info("Finished importing from " + source);
	}

	/**
	 * Tries the extended properties in UID_TYPES, then the standard UID, and otherwise hashes the
	 * re-serialized card with SHA-256; a hash-based uid changes whenever any content changes, so
	 * the old contact is cleaned up and the edited one added anew.
	 */
	private String findUid(final VCard vcard) {
		String uid;
		for (String supportedType: UID_TYPES) {
			final List<RawType> extendedTypes = vcard.getExtendedType(supportedType);

			for (RawType rawType: extendedTypes) {
				uid = rawType.getValue();
				if (uid != null && StringUtils.isNotEmpty(uid)) {
					return uid;
				}
			}
		}
		if (vcard.getUid() != null && StringUtils.isNotEmpty(vcard.getUid().getValue())) {
			return vcard.getUid().getValue();
		}
		//Without a UID the contact is known by its content
		return DigestUtils.sha256Hex(Ezvcard.write(vcard).go());
	}

	/**
	 * Replaces any contact previously imported under the same uid, then builds a new contact by
	 * mapping vCard properties onto each field from the address book settings, adds it and records
	 * uid, etag, entry id and date in newAbDatabase.
	 */
	private void importAddress(VCard vcard, String uid, String etag, Date lastModified) throws AddressBookInterface.AddressBookException {

		if (uid == null) {
			uid = findUid(vcard);
		}

		// Replacement is delete-then-add; an AddressBookException while deleting skips the contact
		// entirely, while any other exception is logged and the new contact is still added.
		if (licensed && previousAbDatabase != null && previousAbDatabase.containsKey(uid)) {
			try {
				HashMap<String, String> cse = previousAbDatabase.get(uid);
				String sfcid = cse.get(STARFACE_ACCOUNT_KEY);
				if (sfcid != null) {
					AddressbookContact abc = addressBookInterface.getEntry(sfcid, accountId);
					if (abc != null) {
						addressBookInterface.deleteEntry(abc.getId(), accountId);
					}
				}

			} catch (AddressBookInterface.AddressBookException abe) {
				log.warn("Tried to remove a local contact but failed. Skipping this contact although it looks like it has changed.");
				return;
			} catch (Exception e) {
				log.error("Error removing addressbook entry.", e);
			}
		}


		StructuredNameType sn = vcard.getStructuredName();

		AddressbookContact contact = new AddressbookContact();
		Map<String, DataEntry> contactProperties = new HashMap<>();
		Map<String, DataEntry> propertyAddons = new HashMap<>();
		contact.setFolder(folder);
		contact.setContactProperties(contactProperties);
		contact.setPropertyAddons(propertyAddons);

		// Only fields in the configured element list are filled; a vCard property with no matching
		// field key is dropped.
		for (AddressbookelementHb element : addressBookSettings.getFullElementList()) {

			String key = element.getField();
			String value = null;

			// Joins all name prefixes with spaces, e.g. prefixes "Dr." and "Prof." give "Dr.
			// Prof.".
			if ("title".equals(key)) {
				if (sn != null) {
					final List<String> prefixes = sn.getPrefixes();
					for (String prefix : prefixes) {
						value = value == null ? prefix : value + " " + prefix;
					}
					if(value != null){
						value = value.trim();
					}
				}
			} else if ("firstname".equals(key)) {
				if (sn != null) {
					value = sn.getGiven();
				}
			} else if ("familyname".equals(key)) {
				if (sn != null) {
					value = sn.getFamily();
				}
			} else if ("company".equals(key)) {
				// Takes only the first organization value; department parts are ignored.
				OrganizationType org = vcard.getOrganization();
				if (org != null && org.getValues() != null) {
					value = org.getValues().get(0);
				}
			} else if ("phone".equals(key)) {
				// Prefers a number typed both WORK and VOICE; e.g. with HOME,VOICE and WORK,VOICE
				// numbers the work one wins, with only HOME,VOICE that one is used.
				final List<TelephoneType> tels = vcard.getTelephoneNumbers();

				for (TelephoneType telephoneType : tels) {
					if (telephoneType.getTypes().contains(TelephoneTypeParameter.WORK) &&
							telephoneType.getTypes().contains(TelephoneTypeParameter.VOICE)) {
						value = telephoneType.getText();
						break;
					}
				}

				if (value == null || value.isEmpty()) {
					for (TelephoneType telephoneType : tels) {
						if (telephoneType.getTypes().contains(TelephoneTypeParameter.VOICE)) {
							value = telephoneType.getText();
							break;
						}
					}
				}

			} else if ("fax".equals(key)) {
				final List<TelephoneType> tels = vcard.getTelephoneNumbers();

				for (TelephoneType telephoneType : tels) {
					if (telephoneType.getTypes().contains(TelephoneTypeParameter.WORK) &&
							telephoneType.getTypes().contains(TelephoneTypeParameter.FAX)) {
						value = telephoneType.getText();
						break;
					}
				}

				if (value == null || value.isEmpty()) {
					for (TelephoneType telephoneType : tels) {
						if (telephoneType.getTypes().contains(TelephoneTypeParameter.FAX)) {
							value = telephoneType.getText();
							break;
						}
					}
				}
			} else if ("mobile".equals(key)) {
				// Prefers a CELL number not typed HOME, then any CELL; a CELL with no other type
				// also matches mobile2, so one such number fills both fields.
				final List<TelephoneType> tels = vcard.getTelephoneNumbers();

				for (TelephoneType telephoneType : tels) {
					if (!telephoneType.getTypes().contains(TelephoneTypeParameter.HOME) &&
							telephoneType.getTypes().contains(TelephoneTypeParameter.CELL)) {
						value = telephoneType.getText();
						break;
					}
				}

				if (value == null || value.isEmpty()) {
					for (TelephoneType telephoneType : tels) {
						if (telephoneType.getTypes().contains(TelephoneTypeParameter.CELL)) {
							value = telephoneType.getText();
							break;
						}
					}
				}
			} else if ("e-mail".equals(key)) {
				final List<EmailType> emails = vcard.getEmails();
				if (emails.size() >= 1) {
					value = emails.get(0).getValue();
				}
			} else if ("url".equals(key)) {
				List<UrlType> urls = vcard.getUrls();
				if (urls.size() > 0) {
					UrlType urlType = urls.get(0);
					if (urlType != null) {
						value = urlType.getValue();
					}
				}
			} else if ("messager".equals(key)) {
				// Only an IMPP typed WORK is used here; HOME goes to messager2 and untyped entries
				// are not mapped.
				List<ImppType> impps = vcard.getImpps();

				for (ImppType imppType : impps) {
					if (imppType.getTypes().contains(ImppTypeParameter.WORK)) {
						value = imppType.getUri().toASCIIString();
						break;
					}
				}

			} else if ("street".equals(key)) {
				// Street, postcode and city each pick their own address: the first WORK address,
				// falling back to the first HOME one when that value is null or empty, so a WORK
				// address without a street gives the HOME street beside the WORK city.
				final List<AddressType> addrTypes = vcard.getAddresses();

				for (AddressType addressType : addrTypes) {
					if (addressType.getTypes().contains(AddressTypeParameter.WORK)) {
						value = addressType.getStreetAddress();
						break;
					}
				}

				if (value == null || value.isEmpty()) {
					for (AddressType addressType : addrTypes) {
						if (addressType.getTypes().contains(AddressTypeParameter.HOME)) {
							value = addressType.getStreetAddress();
							break;
						}
					}
				}
			} else if ("postcode".equals(key)) {
				final List<AddressType> addrTypes = vcard.getAddresses();

				for (AddressType addressType : addrTypes) {
					if (addressType.getTypes().contains(AddressTypeParameter.WORK)) {
						value = addressType.getPostalCode();
						break;
					}
				}

				if (value == null || value.isEmpty()) {
					for (AddressType addressType : addrTypes) {
						if (addressType.getTypes().contains(AddressTypeParameter.HOME)) {
							value = addressType.getPostalCode();
							break;
						}
					}
				}
			} else if ("city".equals(key)) {
				final List<AddressType> addrTypes = vcard.getAddresses();

				for (AddressType addressType : addrTypes) {
					if (addressType.getTypes().contains(AddressTypeParameter.WORK)) {
						value = addressType.getLocality();
						break;
					}
				}

				if (value == null || value.isEmpty()) {
					for (AddressType addressType : addrTypes) {
						if (addressType.getTypes().contains(AddressTypeParameter.HOME)) {
							value = addressType.getLocality();
							break;
						}
					}
				}
			} else if ("homephone".equals(key)) {
				final List<TelephoneType> tels = vcard.getTelephoneNumbers();
				for (TelephoneType telephoneType : tels) {
					if (telephoneType.getTypes().contains(TelephoneTypeParameter.HOME) &&
							telephoneType.getTypes().contains(TelephoneTypeParameter.VOICE)) {
						value = telephoneType.getText();
						break;
					}
				}
			} else if ("fax2".equals(key)) {
				final List<TelephoneType> tels = vcard.getTelephoneNumbers();
				for (TelephoneType telephoneType : tels) {
					if (telephoneType.getTypes().contains(TelephoneTypeParameter.HOME) &&
							telephoneType.getTypes().contains(TelephoneTypeParameter.FAX)) {
						value = telephoneType.getText();
						break;
					}
				}
			} else if ("mobile2".equals(key)) {
				// Any CELL not typed WORK qualifies, including one typed HOME.
				final List<TelephoneType> tels = vcard.getTelephoneNumbers();
				for (TelephoneType telephoneType : tels) {
					if (!telephoneType.getTypes().contains(TelephoneTypeParameter.WORK) &&
							telephoneType.getTypes().contains(TelephoneTypeParameter.CELL)) {
						value = telephoneType.getText();
						break;
					}
				}
			} else if ("e-mail2".equals(key)) {
				final List<EmailType> emails = vcard.getEmails();
				if (emails.size() >= 2) {
					value = emails.get(1).getValue();
				}
			} else if ("url2".equals(key)) {
				// url2 is not mapped
			} else if ("messager2".equals(key)) {
				final List<ImppType> impps = vcard.getImpps();

				for (ImppType imppType : impps) {
					if (imppType.getTypes().contains(ImppTypeParameter.HOME)) {
						value = imppType.getUri().toASCIIString();
						break;
					}
				}

			} else if ("street2".equals(key)) {
				final List<AddressType> addrTypes = vcard.getAddresses();
				for (AddressType addressType : addrTypes) {
					if (addressType.getTypes().contains(AddressTypeParameter.HOME)) {
						value = addressType.getStreetAddress();
						break;
					}
				}
			} else if ("postcode2".equals(key)) {
				final List<AddressType> addrTypes = vcard.getAddresses();
				for (AddressType addressType : addrTypes) {
					if (addressType.getTypes().contains(AddressTypeParameter.HOME)) {
						value = addressType.getPostalCode();
						break;
					}

				}
			} else if ("city2".equals(key)) {
				final List<AddressType> addrTypes = vcard.getAddresses();
				for (AddressType addressType : addrTypes) {
					if (addressType.getTypes().contains(AddressTypeParameter.HOME)) {
						value = addressType.getLocality();
						break;
					}
				}

			}

			// Null values are skipped, but an empty string is still stored as a field.
			if (value != null) {
				DataEntry entry = new DataEntry(key, value);
				entry.setHasAddon(true);
				contactProperties.put(key, entry);
			}
		}

		if (licensed) {
			// An empty or null id throws, which handleInputStream catches and reports as a failed
			// insert.
			String contactAccountId = addressBookInterface.addEntry(contact, accountId);
			if (contactAccountId == null || contactAccountId.equals("")) {
				log.error("Failure adding address to STARFACE address book");
				throw new AddressBookInterface.AddressBookException("Database returned an empty id");
			}
			if (newAbDatabase == null) {
				newAbDatabase = new HashMap<>(300);
			}
			// Etag is null for File and HTTP sources; lastModified is only set for CardDAV
			// entries.
			HashMap<String, String> data = new HashMap<>(2);
			data.put(ETAG_KEY, etag);
			data.put(STARFACE_ACCOUNT_KEY, contactAccountId);
			if (lastModified != null) {
				data.put(LAST_MODIFIED_KEY, Long.toString(lastModified.getTime()));
			}
			newAbDatabase.put(uid, data);
		} else {
			log.info("If I was licensed I would have added " + contact + " to the address book.");
		}
		System.gc();
	}

	/**
	 * Deletes every deletable contact of the folder and account in a single search page of
	 * Integer.MAX_VALUE entries with an empty query.
	 */
	private void clearAddressbook() throws AddressBookInterface.AddressBookException {
		if (!licensed) {
			log.info("If I was licensed I would have cleared folder " + folder + ".");
			return;
		}
		log.info("Clearing folder " + folder);

		SearchBean sb = new SearchBean();
		sb.setSearchBase(folder);
		sb.setAccountId(accountId);
		sb.setStartIndex(0);
		sb.setPageSize(Integer.MAX_VALUE);
		SearchResult result = addressBookInterface.search(sb, "", true);
		try {
			for (AddressbookContact contact : result.getResultList()) {
				if (contact.isDeleteable()) {
					String starfaceContactId = contact.getId();
					addressBookInterface.deleteEntry(starfaceContactId,accountId);
				}
			}
		} finally {
			// Forgetting previous records and the folder etag means importAddress does not delete
			// by stale ids and an unchanged CardDAV folder is not skipped right after its contacts
			// were cleared.
			if (previousAbDatabase != null) {
				previousAbDatabase.clear();
				previousDavEtag = null;
			}
		}
	}

	/**
	 * Deletes contacts recorded last run whose uid is absent from newAbDatabase, e.g. previous
	 * uids a, b and c with new a and c remove b's contact; a null newAbDatabase removes nothing.
	 */
	private void cleanUpLocalAddressbook() {
		if (previousAbDatabase == null || !licensed) {
			return;
		}

		for (String uid : previousAbDatabase.keySet()) {
			if (newAbDatabase != null && !newAbDatabase.containsKey(uid)) {
				HashMap<String, String> cse = previousAbDatabase.get(uid);
				if (cse != null) {
					String starfaceId = cse.get(STARFACE_ACCOUNT_KEY);
					if (starfaceId != null && StringUtils.isNotBlank(starfaceId)) {
						// The contact is looked up first so that one already removed by hand is
						// skipped; delete failures are logged and cleanup continues with the next
						// uid.
						AddressbookContact abc = addressBookInterface.getEntry(starfaceId, accountId);
						if (abc != null) {
							try {
								log.info("Contact " + abc + " disappeared. Removing...");
								addressBookInterface.deleteEntry(abc.getId(), accountId);
							} catch (AddressBookInterface.AddressBookException abe) {
								log.warn("Failure removing addressbook entry while cleaning up", abe);
							} catch (Exception e) {
								log.error("Error removing addressbook entry.", e);
							}
						}
					}
				}

			}

		}
	}

	/**
	 * Builds a string from two parts of the hardware id, each surrounded by a fixed seed, hashes
	 * it with SHA-256 and compares the lowercase hex digest with licenseCode; any mismatch or a
	 * missing algorithm yields false.
	 */
	private boolean isLicensed(IRuntimeEnvironment context) {
		LicenseComponent licenseComponent = context.provider().fetch(LicenseComponent.class);
		String hardwareId = licenseComponent.getHardwareId();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			int hwIdLength = hardwareId.length();

			String seed = "Ccx087LLn";
			String hwId1h = hardwareId.substring(0, (int) Math.floor(hwIdLength / 2));
			String hwId2h = hardwareId.substring((int) Math.ceil(hwIdLength / 2), hwIdLength - 1);
			String licenseId = seed + hwId1h + seed + hwId2h + seed;
			byte[] b = licenseId.getBytes();
			md.update(b);
			String digest = new String(Hex.encodeHex(md.digest()));

			if (!digest.equals(licenseCode)) {
				return false;
			}

		} catch (NoSuchAlgorithmException e) {
			return false;

		}

		return true;
	}

	/**
	 * Sardine client for strictHttps false: it accepts any server certificate and any hostname,
	 * keeping the credential constructors of SardineImpl.
	 */
	private class LessSecureSardineImpl extends SardineImpl {
		public LessSecureSardineImpl() {
		}

		public LessSecureSardineImpl(String userName, String password) {
			super(userName, password);
		}

		/**
		 * Replaces the default HTTPS socket factory; if the TLS context cannot be created it
		 * prints the stack trace and returns null.
		 */
		@Override
		protected SSLSocketFactory createDefaultSecureSocketFactory() {

			X509HostnameVerifier hostNameVerifier = new AllowAllHostnameVerifier();

			// Both checks return without throwing, so every certificate chain is accepted.
			TrustManager trustManager = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] arg0, String arg1)
						throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] arg0, String arg1)
						throws CertificateException {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// No key managers are given, so no client certificate is offered, and null selects
				// the default random source.
				sslContext.init(null, new TrustManager[]{trustManager}, null);
				return new SSLSocketFactory(sslContext, hostNameVerifier);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			}

		}

	}

}
