// Stand-in for the Vungle SDK's API client (com.vungle.warren.VungleApiClient): only the wrapper frameworks.
package com.vungle.warren;

public final class VungleApiClient {
    public enum WrapperFramework { fyber }

    private VungleApiClient() {
    }
}
