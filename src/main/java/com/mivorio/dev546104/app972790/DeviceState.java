package com.mivorio.dev546104.app972790;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the device offers now: external storage and a network.
 */
public final class DeviceState {

    private DeviceState() {
    }

    /** External storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback())
                    return true;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
