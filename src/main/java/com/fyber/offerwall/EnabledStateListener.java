package com.fyber.offerwall;

/**
 * PostProcessListener that sets the enabled state in the post process result of the ad instance to true
 */
public final class EnabledStateListener implements PostProcessListener {

    @Override
    public void onPostProcess(AdRequest request, PostProcessedAdInstance adInstance) {
        // The request is ignored, and every post-processed instance is marked enabled.
        adInstance.postProcessResult.enabled = true;
    }
}
