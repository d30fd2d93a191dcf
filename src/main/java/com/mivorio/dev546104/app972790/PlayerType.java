package com.mivorio.dev546104.app972790;

/**
 * How remote tracks are played; the ordinal goes to the audio service (STREAM is 0).
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
