/*
 * Mutable per-ECU record whose ecuASAM and dtcList VAGUtils reads and rewrites.
 */
package com.bluetooth.vagerasedtcall;

import java.util.List;

public class udsItemStruct {
    public String ecuASAM = null;
    public String ecuID = null;
    public int numDtc = 0;
    public List<String> dtcList = null;
}
