// Stand-in for the Mintegral SDK's banner size (com.mbridge.msdk.out.BannerSize): type 3 (smart) is 728x90 on tablets,
// type 4 (standard) 320x50; or the width and height given.
package com.mbridge.msdk.out;

public class BannerSize {
    final int type;
    final int width;
    final int height;

    public BannerSize(int type, int width, int height) {
        this.type = type;
        // Type 3 gives 728x90 on phones here too, unlike the SDK.
        this.width = width > 0 ? width : type == 3 ? 728 : 320;
        this.height = height > 0 ? height : type == 3 ? 90 : 50;
    }
}
