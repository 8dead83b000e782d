// Stand-in for the User Messaging Platform's ConsentRequestParameters (com.google.android.ump).
package com.google.android.ump;

public class ConsentRequestParameters
{
    private ConsentRequestParameters() {}

    public static final class Builder
    {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
