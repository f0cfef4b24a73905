/*
 * Runs DahuaTcpClient against a DahuaDevice on a free loopback port and compares what the client
 * reads or writes with the device's public deviceType and network maps. Each test opens the device
 * and client in try-with-resources, so both close even when an assertion fails.
 */
package com.obnoto.deviceconfigurator.impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.obnoto.deviceconfigurator.impls.DahuaTcpClient.DahuaCall;
import com.obnoto.deviceconfigurator.impls.DahuaTcpClient.DahuaResponse;
import com.obnoto.deviceconfigurator.impls.DahuaTcpClient.EthConfig;

import dahua.DahuaDevice;

class DahuaTcpClientTest {

	/**
	 * The password is a parameter so a test can log in with a wrong one; tests pass null for a
	 * listener they do not use.
	 */
	private static DahuaTcpClient connect(DahuaDevice device, String password,
			Consumer<DahuaResponse> asyncMessageListener, Consumer<DahuaTcpClient> socketCloseListener) throws Exception {
		return new DahuaTcpClient("127.0.0.1", device.getPort(), "admin", password, asyncMessageListener, socketCloseListener);
	}

	@Test
	void readsDeviceTypeAndSettings() throws Exception {
		try(DahuaDevice device = new DahuaDevice(0, "admin", "secret");
				DahuaTcpClient client = connect(device, "secret", null, null)) {
			assertEquals(device.deviceType, client.getDeviceType());
			EthConfig eth0 = client.getSettings().getEth0();
			assertEquals(device.eth0().get("IPAddress"), eth0.getIPAddress());
			assertEquals(device.eth0().get("SubnetMask"), eth0.getSubnetMask());
			assertEquals(device.eth0().get("DefaultGateway"), eth0.getDefaultGateway());
			assertEquals(device.eth0().get("PhysicalAddress"), eth0.getPhysicalAddress());
		}
	}

	@Test
	void setSettingsToChangesAddressAndKeepsMacAndMtu() throws Exception {
		try(DahuaDevice device = new DahuaDevice(0, "admin", "secret");
				DahuaTcpClient client = connect(device, "secret", null, null)) {
			// The device replaces its whole Network table on setConfig, so finding MTU 1400
			// afterwards means the client sent back the eth0 table it read, changed only in the
			// address fields.
			device.eth0().put("MTU", 1400);
			Object mac = device.eth0().get("PhysicalAddress");
			client.setSettingsTo("10.0.0.5", "255.0.0.0", "10.0.0.1");
			assertEquals("10.0.0.5", device.eth0().get("IPAddress"));
			assertEquals("255.0.0.0", device.eth0().get("SubnetMask"));
			assertEquals("10.0.0.1", device.eth0().get("DefaultGateway"));
			assertEquals(mac, device.eth0().get("PhysicalAddress"));
			// Gson reads JSON numbers into a Map as Double, so the value is compared through
			// intValue.
			assertEquals(1400, ((Number) device.eth0().get("MTU")).intValue());
		}
	}

	@Test
	void setSettingsToRejectsEmptyMaskAndUnknownMac() throws Exception {
		try(DahuaDevice device = new DahuaDevice(0, "admin", "secret");
				DahuaTcpClient client = connect(device, "secret", null, null)) {
			// The config is serialised before the rejected call so the next assertion shows the
			// device was left untouched.
			String before = new Gson().toJson(device.network);
			Exception ex = assertThrows(Exception.class, () -> client.setSettingsTo("10.0.0.5", "", "10.0.0.1"));
			assertEquals("Empty Mask", ex.getMessage());
			assertEquals(before, new Gson().toJson(device.network));
			// no MAC from the device and none in the ARP table for loopback
			device.eth0().remove("PhysicalAddress");
			ex = assertThrows(Exception.class, () -> client.setSettingsTo("10.0.0.5", "255.0.0.0", "10.0.0.1"));
			assertEquals("Empty MAC", ex.getMessage());
		}
	}

	@Test
	void pingSucceedsOnlyAfterLogin() throws Exception {
		try(DahuaDevice device = new DahuaDevice(0, "admin", "secret")) {
			try(DahuaTcpClient client = connect(device, "secret", null, null)) {
				client.ping();
				client.ping();
			}
			// With the wrong password the device answers the login with false and later calls with
			// false plus a NotLoggedIn error, which ping reports as an unexpected result.
			try(DahuaTcpClient client = connect(device, "wrong", null, null)) {
				Exception ex = assertThrows(Exception.class, client::ping);
				assertTrue(ex.getMessage().startsWith("Unexpected result"), ex.getMessage());
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void callPassesPushedEventsToListener() throws Exception {
		// Completes with the first message passed to the listener; complete ignores any later
		// ones.
		CompletableFuture<DahuaResponse> pushed = new CompletableFuture<>();
		try(DahuaDevice device = new DahuaDevice(0, "admin", "secret");
				DahuaTcpClient client = connect(device, "secret", pushed::complete, null)) {
			List<String> codes = Arrays.asList("VideoMotion", "AlarmLocal");
			// The device answers the attach with true and, after a pause, pushes one
			// client.notifyEventStream whose eventList has one entry per code, in request order.
			DahuaResponse resp = client.call(new DahuaCall("eventManager.attach", Collections.singletonMap("codes", codes)));
			assertEquals(true, resp.getResult());
			// The timeout makes a lost push fail with a TimeoutException instead of hanging.
			DahuaResponse event = pushed.get(5, TimeUnit.SECONDS);
			assertEquals("client.notifyEventStream", event.getMethod());
			List<Map<String, Object>> events = (List<Map<String, Object>>) event.getParams().get("eventList");
			assertEquals(codes, events.stream().map(e -> e.get("Code")).collect(Collectors.toList()));
		}
	}

	@Test
	void closeListenerIsCalledWhenDeviceCloses() throws Exception {
		CompletableFuture<DahuaTcpClient> closed = new CompletableFuture<>();
		// The device stays outside the try-with-resources because the test closes it while the
		// client is still open.
		DahuaDevice device = new DahuaDevice(0, "admin", "secret");
		try(DahuaTcpClient client = connect(device, "secret", null, closed::complete)) {
			// Closing the device closes each accepted connection, and the test expects the client
			// to report that by passing itself to the close listener.
			device.close();
			assertSame(client, closed.get(5, TimeUnit.SECONDS));
		}
	}
}
