// Stand-in for the PBX host's module API.
package de.vertico.starface;

public class StarfaceReleaseInfo {

	public static String getVersion() {
		return "1.0-stand-in";
	}
}
