package de.zendalio.starface.vcardimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.vertico.starface.frontend.addressbook.form.AddressbookContact;
import de.vertico.starface.module.core.runtime.VariableScope;
import de.vertico.starface.persistence.connector.addressbook.AddressBookHandler;
import de.vertico.starface.persistence.connector.addressbook.AddressBookInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VcardImportTest {

	/**
	 * Exercises the field mapping in the first test. The WORK,VOICE number becomes phone, and the
	 * plain VOICE number 111 appears in no field. The one CELL number fills both mobile and
	 * mobile2. The EMAIL lines fill e-mail and e-mail2 in order. The WORK address fills street,
	 * postcode and city, and the HOME address fills the fields ending in 2. The N prefix Dr.
	 * becomes title.
	 */
	private static final String JOHN = "BEGIN:VCARD\nVERSION:3.0\nN:Doe;John;;Dr.;\nORG:ACME\n"
			+ "TEL;TYPE=VOICE:111\nTEL;TYPE=WORK,VOICE:222\nTEL;TYPE=CELL:333\n"
			+ "EMAIL:john@example.org\nEMAIL:doe@example.org\n"
			+ "ADR;TYPE=HOME:;;Home Street 1;Hometown;;11111;\nADR;TYPE=WORK:;;Work Street 2;Worktown;;22222;\n"
			+ "END:VCARD\n";

	/**
	 * Holds only a name, so its expected log lists just familyname and firstname.
	 */
	private static final String JANE = "BEGIN:VCARD\nVERSION:3.0\nN:Roe;Jane;;;\nEND:VCARD\n";

	/**
	 * fileImport always writes the file "contacts" in this directory, so build and run one import
	 * before writing the next.
	 */
	@TempDir
	Path dir;

	@Test
	void fileImportLogsEachContactWithItsMappedFields() throws Exception {
		String logged = new TestHost(Map.of()).run(fileImport(JOHN + JANE, "vCard (Plaintext)"));

		assertTrue(logged.contains("Inserting 2 address(es)"), logged);
		assertTrue(logged.contains("If I was licensed I would have added contact in folder all [city=Worktown, "
				+ "city2=Hometown, company=ACME, e-mail=john@example.org, e-mail2=doe@example.org, familyname=Doe, "
				+ "firstname=John, mobile=333, mobile2=333, phone=222, postcode=22222, postcode2=11111, "
				+ "street=Work Street 2, street2=Home Street 1, title=Dr.]"), logged);
		assertTrue(logged.contains("would have added contact in folder all [familyname=Roe, firstname=Jane]"), logged);
	}

	@Test
	void fileImportReadsXCardAndHCard() throws Exception {
		String xml = "<vcards xmlns=\"urn:ietf:params:xml:ns:vcard-4.0\"><vcard><n><surname>Xml</surname>"
				+ "<given>Xavier</given></n></vcard></vcards>";
		String html = "<html><body><div class=\"vcard\"><span class=\"fn n\"><span class=\"given-name\">Hannah</span> "
				+ "<span class=\"family-name\">Html</span></span></div></body></html>";

		// Each syntax is chosen by its own format label, and both must yield the same two name
		// fields.
		assertTrue(new TestHost(Map.of()).run(fileImport(xml, "xCard (XML)"))
				.contains("[familyname=Xml, firstname=Xavier]"));
		assertTrue(new TestHost(Map.of()).run(fileImport(html, "hCard (Html)"))
				.contains("[familyname=Html, firstname=Hannah]"));
	}

	@Test
	void httpImportAuthenticatesAndReportsAFailedStatus() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// The server answers only under /contacts.vcf, so the later /missing.vcf request gets the
		// JDK server's own 404.
		HttpContext contacts = serve("/contacts.vcf", exchange -> {
			// getPrincipal is set because the authenticator on this context ran before the
			// handler.
			requests.add(exchange.getPrincipal().getUsername() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			respond(exchange, 200, JOHN + JANE);
		});
		contacts.setAuthenticator(new BasicAuthenticator("contacts") {
			@Override
			public boolean checkCredentials(String user, String password) {
				// These are exactly the credentials httpImport sets.
				return user.equals("alice") && password.equals("secret");
			}
		});
		HttpServer server = contacts.getServer();
		try {
			String logged = new TestHost(Map.of()).run(httpImport(server, "/contacts.vcf"));
			assertTrue(logged.contains("Inserting 2 address(es)"), logged);
			assertTrue(logged.contains("[familyname=Roe, firstname=Jane]"), logged);
			// The handler runs only after authentication succeeds, so exactly one authenticated
			// download happened.
			assertEquals(1, requests.size());
			// Only the "(AddressBookImport)" ending of the User-Agent is checked.
			assertTrue(requests.get(0).matches("alice .*\\(AddressBookImport\\)"), requests.get(0));

			logged = new TestHost(Map.of()).run(httpImport(server, "/missing.vcf"));
			assertTrue(logged.contains("Reading HTTP-URL failed. Status: 404"), logged);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void cardDavImportSkipsOtherMimeTypesAndUnchangedCollections() throws Exception {
		// The collection lists itself with etag "c1", two vCards and a text/plain file. The text
		// file must be logged and never downloaded.
		String listing = multistatus(
				davEntry("/book/", "<d:resourcetype><d:collection/></d:resourcetype><d:getetag>\"c1\"</d:getetag>"),
				davEntry("/book/john.vcf", "<d:getcontenttype>text/vcard</d:getcontenttype><d:getetag>\"j1\"</d:getetag>"),
				davEntry("/book/jane.vcf", "<d:getcontenttype>text/vcard</d:getcontenttype><d:getetag>\"j2\"</d:getetag>"),
				davEntry("/book/notes.txt", "<d:getcontenttype>text/plain</d:getcontenttype>"));
		List<String> downloads = new CopyOnWriteArrayList<>();
		HttpServer server = serve("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The checks run in this order, so any request under /principals/, whatever its Depth,
			// gets the principal with display name Alice.
			if (path.startsWith("/principals/")) {
				respond(exchange, 207, multistatus(davEntry("/principals/alice/",
						"<d:displayname>Alice</d:displayname><d:resourcetype><d:principal/></d:resourcetype>")));
			} else if ("0".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
				respond(exchange, 207, multistatus(davEntry(path,
						"<d:principal-collection-set><d:href>/principals/</d:href></d:principal-collection-set>")));
			} else if (exchange.getRequestMethod().equals("PROPFIND")) {
				respond(exchange, 207, listing);
			} else {
				// Everything else is a download. It is recorded so the test can check which files
				// were fetched.
				downloads.add(path);
				respond(exchange, 200, path.endsWith("john.vcf") ? JOHN : JANE);
			}
		}).getServer();
		try {
			TestHost host = new TestHost(Map.of());
			String logged = host.run(cardDavImport(server));
			assertTrue(logged.contains("familyname=Doe, firstname=John"), logged);
			assertTrue(logged.contains("[familyname=Roe, firstname=Jane]"), logged);
			assertTrue(logged.contains("Found a file with mime type text/plain"), logged);
			assertTrue(logged.contains("DisplayName: Alice"), logged);
			// The downloads come in listing order, and notes.txt is absent.
			assertEquals(List.of("/book/john.vcf", "/book/jane.vcf"), downloads);

			String url = cardDavImport(server).url;
			host = new TestHost(Map.of());
			// Seeds the persister, under the instance id as scope, with the collection's etag
			// "c1". The key is "dav-etag-CardDAV-URL-" plus the url plus "-all", where "all" is
			// the folder. The second run then sees an unchanged collection.
			host.env.setValue(TestHost.INSTANCE_ID, List.of("dav-etag-CardDAV-URL-" + url + "-all"), "\"c1\"");
			logged = host.run(cardDavImport(server));
			assertTrue(logged.contains("No changes since last import."), logged);
			// Still 2, so the second run downloaded nothing.
			assertEquals(2, downloads.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void unlicensedRunsRemoveNothing() throws Exception {
		TestHost host = new TestHost(Map.of());
		AddressBookInterface addressBook = host.env.fetch(AddressBookHandler.class).getAddressBookInterface();
		// Two contacts already sit in folder all. The record below links only the first to an
		// imported card.
		String imported = addressBook.addEntry(contactIn("all"), -1);
		String other = addressBook.addEntry(contactIn("all"), -1);
		// X-ABUID gives the card the id "john" that the seeded record refers to.
		VcardImport function = fileImport(JOHN.replace("VERSION:3.0\n", "VERSION:3.0\nX-ABUID:john\n"), "vCard (Plaintext)");
		function.clear = true;
		// Seeds the record under key "csd-File-" plus the file plus "-all". It maps card id john
		// to sfAccountId imported, as an earlier import would have left it.
		host.env.setValue(TestHost.INSTANCE_ID, List.of("csd-File-" + function.fileResource + "-all"),
				new HashMap<>(Map.of("john", new HashMap<>(Map.of("sfAccountId", imported)))));
		host.run(function);
		// Source "No Import" with clear set only clears folder all. It runs on the same host, so
		// it shares the persisted record.
		VcardImport clearOnly = new VcardImport();
		clearOnly.source = "No Import";
		clearOnly.clear = true;
		String logged = host.run(clearOnly);

		// The John line comes from the first run, because the host's buffer keeps both runs.
		assertTrue(logged.contains("familyname=Doe, firstname=John"), logged);
		assertTrue(logged.contains("If I was licensed I would have cleared folder all."), logged);
		// Neither run removed either contact. Without a licence, clearing is only logged.
		assertNotNull(addressBook.getEntry(imported, -1));
		assertNotNull(addressBook.getEntry(other, -1));
	}

	@Test
	void importStopsOnWhatItCannotUse() throws Exception {
		VcardImport privateWithoutAccount = fileImport(JOHN, "vCard (Plaintext)");
		privateWithoutAccount.folder = "private";
		// A private folder with account 0 must stop before any insert.
		privateWithoutAccount.accountId = 0;
		String logged = new TestHost(Map.of()).run(privateWithoutAccount);
		assertTrue(logged.contains("requires a user account"), logged);
		assertFalse(logged.contains("Inserting"), logged);

		VcardImport missingFile = new VcardImport();
		missingFile.fileResource = dir.resolve("missing.vcf").toString();
		assertTrue(new TestHost(Map.of()).run(missingFile).contains("Reading File failed."));

		// Text with no vCard in it.
		assertTrue(new TestHost(Map.of()).run(fileImport("no contacts here", "vCard (Plaintext)"))
				.contains("Unable to parse an address book entry."));

		TestHost host = new TestHost(Map.of());
		ReentrantLock lock = new ReentrantLock();
		// The import looks up its lock in the Instance scope under "instancelock" plus the
		// instance id.
		host.env.getScope(VariableScope.Instance).put("instancelock" + TestHost.INSTANCE_ID, lock);
		// The other thread ends without unlocking, so the lock stays held by a thread other than
		// the one that runs the import.
		Thread otherSession = new Thread(lock::lock);
		otherSession.start();
		// join makes sure the lock is held before the import starts.
		otherSession.join();
		logged = host.run(fileImport(JOHN, "vCard (Plaintext)"));
		assertTrue(logged.contains("Another import session is currently running. Abort..."), logged);
		assertFalse(logged.contains("Inserting"), logged);
	}

	/**
	 * Replaces the content of the file contacts and returns an import of it in the given format.
	 * The source is left at its default, which these tests use as a file import.
	 */
	private VcardImport fileImport(String content, String format) throws IOException {
		Path file = Files.writeString(dir.resolve("contacts"), content);
		VcardImport function = new VcardImport();
		function.fileResource = file.toString();
		function.format = format;
		return function;
	}

	private static VcardImport httpImport(HttpServer server, String path) {
		VcardImport function = new VcardImport();
		function.source = "HTTP-URL";
		// The port comes from the server, because serve binds to port 0 and the system picks a
		// free one.
		function.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		function.userName = "alice";
		function.password = "secret";
		return function;
	}

	private static VcardImport cardDavImport(HttpServer server) {
		VcardImport function = new VcardImport();
		function.source = "CardDAV-URL";
		function.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/book/";
		return function;
	}

	/**
	 * Builds a WebDAV multistatus body with the DAV: namespace under prefix d.
	 */
	private static String multistatus(String... responses) {
		return "<d:multistatus xmlns:d=\"DAV:\">" + String.join("", responses) + "</d:multistatus>";
	}

	/**
	 * Wraps the properties in one response whose single propstat has status 200.
	 */
	private static String davEntry(String href, String prop) {
		return "<d:response><d:href>" + href + "</d:href><d:propstat><d:prop>" + prop
				+ "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";
	}

	private static AddressbookContact contactIn(String folder) {
		AddressbookContact contact = new AddressbookContact();
		contact.setFolder(folder);
		return contact;
	}

	/**
	 * Returns the context rather than the server, so callers can set an authenticator; getServer
	 * gives the server back.
	 */
	private static HttpContext serve(String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpContext context = server.createContext(path, handler);
		server.start();
		return context;
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length sent is the UTF-8 byte count, not the character count.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		// Closing the exchange ends the response.
		exchange.close();
	}
}
