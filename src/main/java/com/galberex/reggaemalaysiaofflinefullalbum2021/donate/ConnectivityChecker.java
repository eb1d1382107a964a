package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, without a Context.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * @return True when a network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces; that counts as
            // no network.
            while ( null != interfaces && interfaces.hasMoreElements() ) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                // Loopback is skipped because it is up even with no network attached.
                if ( networkInterface.isUp() && !networkInterface.isLoopback() ) {
                    return true;
                }
            }
        }
        catch ( SocketException e ) {
            e.printStackTrace();
        }
        // An interface being up says nothing about reaching the internet.
        return false;
    }
}
