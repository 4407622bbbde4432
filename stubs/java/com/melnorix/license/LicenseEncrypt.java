package com.melnorix.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the vendor's licence library, which is not to be had: it refuses every activation
 * (see LicenseLogic). The hardware code is a stable positive number derived from this machine's
 * network hardware addresses, else from its host name.
 */
public class LicenseEncrypt {

    public Integer GenerateHardwareCode() throws Exception {
        List<String> addresses = new ArrayList<String>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                addresses.add(Arrays.toString(mac));
            }
        }
        // sorted, so the order the system lists its interfaces in does not change the code
        Collections.sort(addresses);
        int hash = addresses.isEmpty() ? InetAddress.getLocalHost().getHostName().hashCode() : addresses.hashCode();
        return hash & Integer.MAX_VALUE;
    }
}
