// Stand-in for the Mintegral SDK's ad ids (com.mbridge.msdk.out.MBridgeIds), handed to every callback.
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String unitId;

    public MBridgeIds(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String toString() {
        return "MBridgeIds{" + unitId + "}";
    }
}
