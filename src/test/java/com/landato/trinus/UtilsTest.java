/*
 * Tests Utils' WiFi helpers against Robolectric's shadow WifiManager. attemptWifiConnect adds a
 * configuration with the SSID and key in quotes, adds it only once, and enables it only after the
 * SSID shows up in the scan results. isSSIDWifiConnected matches a quoted SSID against the current
 * connection, and only while the supplicant state is COMPLETED.
 */
package com.landato.trinus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The WiFi helpers, against Robolectric's WifiManager.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	Context context = RuntimeEnvironment.getApplication();
	WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

	@Test
	public void wifiConnectAddsTheNetworkAndEnablesItOnceScanned() {
		// An empty scan means the network is saved but left disabled.
		shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
		assertTrue(Utils.attemptWifiConnect(context, "HomeNet", "secret"));
		List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
		assertEquals(1, configured.size());
		WifiConfiguration added = configured.get(0);
		assertEquals("\"HomeNet\"", added.SSID);
		assertEquals("\"secret\"", added.preSharedKey);
		assertFalse("not in the scan yet", shadowOf(wifi).isNetworkEnabled(added.networkId));

		ScanResult scanned = new ScanResult();
		scanned.SSID = "HomeNet";
		shadowOf(wifi).setScanResults(Collections.singletonList(scanned));
		// The second call must reuse the saved configuration; the count staying at 1 shows that no
		// duplicate was added.
		assertTrue(Utils.attemptWifiConnect(context, "HomeNet", "secret"));
		assertEquals("added once", 1, wifi.getConfiguredNetworks().size());
		assertTrue(shadowOf(wifi).isNetworkEnabled(added.networkId));
	}

	@Test
	public void connectedSsidIsReported() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
		// The caller passes the SSID already quoted, while the shadow's info holds it bare.
		assertTrue(Utils.isSSIDWifiConnected(context, "\"HomeNet\""));
		assertFalse(Utils.isSSIDWifiConnected(context, "\"Other\""));
		// When already connected to the SSID, the method returns false and changes nothing.
		assertFalse("already connected: nothing to do", Utils.attemptWifiConnect(context, "HomeNet", "secret"));

		shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
		assertFalse(Utils.isSSIDWifiConnected(context, "\"HomeNet\""));
	}
}
