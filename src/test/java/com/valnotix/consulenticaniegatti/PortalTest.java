package com.valnotix.consulenticaniegatti;

import example.portal.PortalStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests whose app talks to the portal: its stand-in is up while they run. */
abstract class PortalTest {

	static final String PORTAL = "https://portal.example/";
	static PortalStub portal;

	@BeforeClass
	public static void startPortal() throws Exception {
		portal = new PortalStub();
	}

	@AfterClass
	public static void stopPortal() {
		portal.close();
	}
}
