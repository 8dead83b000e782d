package com.fyber.fairbid.ads.mediation;

/** An ad network the SDK mediates: its name and, when known, its SDK version. */
public class MediatedNetwork
{
    private final String name;
    private final String version;

    /**
     * Both values are kept exactly as given; nothing is checked or changed.
     */
    public MediatedNetwork(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }
}
