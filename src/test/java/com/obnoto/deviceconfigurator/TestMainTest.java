/*
 * Runs the program's Test.main against a local DahuaDevice on a free port, passing host, port,
 * login, password and the new address, mask and gateway, then checks that the device's eth0 config
 * holds them.
 */
package com.obnoto.deviceconfigurator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dahua.DahuaDevice;

class TestMainTest {

	@org.junit.jupiter.api.Test
	void mainAppliesNewSettings() throws Exception {
		try(DahuaDevice device = new DahuaDevice(0, "admin", "secret")) {
			Test.main(new String[] { "127.0.0.1", String.valueOf(device.getPort()), "admin", "secret", "10.0.0.5", "255.0.0.0", "10.0.0.1" });
			assertEquals("10.0.0.5", device.eth0().get("IPAddress"));
			assertEquals("255.0.0.0", device.eth0().get("SubnetMask"));
			assertEquals("10.0.0.1", device.eth0().get("DefaultGateway"));
		}
	}
}
