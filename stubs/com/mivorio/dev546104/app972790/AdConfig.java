package com.mivorio.dev546104.app972790;

/**
 * Stand-in for the ad service's settings: only where an ad would stand.
 */
public final class AdConfig {

    public enum Position {
        TOP, BOTTOM
    }

    private AdConfig() {
    }
}
