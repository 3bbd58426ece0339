// Stand-in for the P2P SDK's camera app classes (com.tutk.P2PCam264): build configuration.
package com.tutk.P2PCam264;

public class AppConfig {

	/** Selects this app's build of the library; the stand-in has a single one, so nothing is set. */
	public static void ConfigMars() {
	}
}
