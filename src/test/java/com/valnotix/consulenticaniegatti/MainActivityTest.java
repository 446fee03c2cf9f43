package com.valnotix.consulenticaniegatti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import example.portal.PortalStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static PortalStub portal;

	@BeforeClass
	public static void startPortal() throws Exception {
		portal = new PortalStub();
	}

	@AfterClass
	public static void stopPortal() {
		portal.close();
	}

	@Test
	public void startShowsTheAgendaAndCreatesTheChannel() throws Exception {
		var activity = Host.launch(new Bundle());
		assertEquals("https://portal.example/agenda-cliente-001-v2.html", shadowOf(Host.webView(activity)).getLastLoadedUrl());
		NotificationChannel channel = Host.app().getSystemService(NotificationManager.class).getNotificationChannel("fcm_sound_v2");
		assertEquals("Notifiche Agenda", channel.getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
	}
}
