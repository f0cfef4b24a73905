package com.obnoto.deviceconfigurator.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.base.Strings;

public class MacAddressUtils {

    private static final Pattern MAC = Pattern.compile("([0-9a-fA-F]{1,2}[:-]){5}[0-9a-fA-F]{1,2}");

    /**
     * Get MAC address of the host with the given IP from the system's ARP table ("arp -a ip")
     *
     * @return MAC address as aa:bb:cc:dd:ee:ff, or null when the table has no entry for the IP
     */
    public static String getMacAddrHost(String ip) throws IOException {
        // Error output joins the same stream; its lines hold no MAC, so the method returns null.
        Process arp = new ProcessBuilder("arp", "-a", ip).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(arp.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher mac = MAC.matcher(line);
                if (Arrays.asList(line.trim().split("[\\s()]+")).contains(ip) && mac.find()) {
                    StringBuilder out = new StringBuilder();
                    for (String part : mac.group().split("[:-]")) { // some systems print 0 for 00
                        // Example: 0-1B-2c-d-e-f becomes 00:1B:2c:0d:0e:0f, then lowercased.
                        out.append(out.length() > 0 ? ":" : "").append(Strings.padStart(part, 2, '0'));
                    }
                    return out.toString().toLowerCase();
                }
            }
        }
        return null;
    }
}
