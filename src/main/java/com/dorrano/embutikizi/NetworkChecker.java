/*
 * Scans the JVM's network interfaces and answers true at the first one that is up and not
 * loopback; a null list or a SocketException counts as no network.
 */
package com.dorrano.embutikizi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from, without a Context.
 */
public class NetworkChecker {
    /** True when an interface other than loopback is up. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignore) { }
        return false;
    }
}
