/*
 * Connects to the device named on the command line, prints its type, optionally applies a new eth0
 * address, mask and gateway, then prints the eth0 settings read back; the try-with-resources block
 * closes the client on every way out.
 */
package com.obnoto.deviceconfigurator;

import com.obnoto.deviceconfigurator.impls.DahuaTcpClient;
import com.obnoto.deviceconfigurator.impls.DahuaTcpClient.EthConfig;

public class Test {

	public static void main(String[] args) throws Exception {
		if(args.length < 4) {
			System.out.println("Usage: <device ip> <port> <login> <password> [<new ip> <mask> <gateway>]");
			return;
		}
		try(DahuaTcpClient client = new DahuaTcpClient(args[0], Integer.parseInt(args[1]), args[2], args[3],
				message -> System.out.println("Message from device: " + message),
				c -> System.out.println("Connection closed"))) {
			System.out.println("Device type: " + client.getDeviceType());
			// Seven or more arguments apply the change before the read-back, so the printout shows
			// the values after it.
			if(args.length >= 7) {
				client.setSettingsTo(args[4], args[5], args[6]);
			}
			EthConfig eth0 = client.getSettings().getEth0();
			System.out.println("IP: " + eth0.getIPAddress() + ", mask: " + eth0.getSubnetMask()
					+ ", gateway: " + eth0.getDefaultGateway() + ", MAC: " + eth0.getPhysicalAddress());
		}
	}
}
