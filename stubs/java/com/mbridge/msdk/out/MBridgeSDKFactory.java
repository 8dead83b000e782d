// Stand-in for the Mintegral SDK's factory (com.mbridge.msdk.out.MBridgeSDKFactory): one SDK object.
package com.mbridge.msdk.out;

import com.mbridge.msdk.system.MBridgeSDK;

public final class MBridgeSDKFactory {
    private static final MBridgeSDK SDK = new MBridgeSDK();

    private MBridgeSDKFactory() {
    }

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }
}
