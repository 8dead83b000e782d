// Stand-in for the Amazon APS SDK's constants class (com.amazon.device.ads.DtbConstants): the adapter only checks
// that the class is on the class path.
package com.amazon.device.ads;

public final class DtbConstants {

    private DtbConstants() {
    }
}
