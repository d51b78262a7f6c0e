// Stand-in for the PBX host's module API: it gives this machine's hardware ID and knows no licence codes.
package de.starface.license.manager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LicenseComponent {

	/**
	 * The hardware ID of this machine, derived from its host name.
	 */
	public String getHardwareId() {
		try {
			String hostName = InetAddress.getLocalHost().getHostName();
			return UUID.nameUUIDFromBytes(hostName.getBytes(StandardCharsets.UTF_8)).toString();
		} catch (UnknownHostException e) {
			throw new IllegalStateException("Unable to determine the host name", e);
		}
	}
}
