// Stand-in for the InMobi SDK's AdMetaInfo (the loaded ad's details; type only here).
package com.inmobi.ads;

public class AdMetaInfo {
}
