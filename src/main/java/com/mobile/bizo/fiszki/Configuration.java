/*
 * Holds the fixed language list and the word-sound server addresses, with a fallback used when no
 * server list can be read.
 */
package com.mobile.bizo.fiszki;

public class Configuration {
	/** Interface and translation languages, upper-case tags; "ES" is not one of them (it means "not chosen"). */
	public static final String[] LANGUAGES = {"EN", "PL"};

	/** Addresses of lists of word-sound servers (one server per line); a local static server on this machine. */
	public static final String[] RESOURCES_SERVERS_LIST_ADDRESSES = {"http://localhost:8765/servers.txt"};

	/** Used when no list can be read. */
	public static final String[] DEFAULT_RESOURCES_SERVERS = {"http://localhost:8765/sounds/"};
}
