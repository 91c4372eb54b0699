/*
 * Checks that agency keys and their display names convert in both directions, whatever the letter
 * case of the input.
 */
package com.tortator.sandag.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalsTest {

	@Test
	public void agencyKeysAndPrettyNamesMapBothWaysIgnoringCase() {
		assertEquals("MTS", Globals.getGTFSPrettyName("gtfs_mts"));
		assertEquals("NCTD", Globals.getGTFSPrettyName("GTFS_NCTD"));
		// An agency with no entry gives an empty string in either direction, not null.
		assertEquals("", Globals.getGTFSPrettyName("gtfs_coaster"));
		assertEquals("gtfs_mts", Globals.getGTFSKeyForPrettyName("mts"));
		assertEquals("gtfs_nctd", Globals.getGTFSKeyForPrettyName("NCTD"));
		assertEquals("", Globals.getGTFSKeyForPrettyName("Coaster"));
	}
}
