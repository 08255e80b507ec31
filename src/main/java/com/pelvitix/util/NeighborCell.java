package com.pelvitix.util;

/**
 * One neighbouring GSM cell kept by getCellInfo; rssi is stored as the platform reports it.
 */
public final class NeighborCell {
    public int cid;
    public int lac;
    public int rssi;
}
