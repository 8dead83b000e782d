package com.fyber.offerwall

/** Told when an ad request's instance has been post-processed. */
interface PostProcessListener {
    fun onPostProcess(request: AdRequest, adInstance: PostProcessedAdInstance)
}

/** An ad request whose instance is post-processed. */
class AdRequest

/** An ad instance with the outcome of its post-processing. */
class PostProcessedAdInstance {
    @JvmField
    val postProcessResult = PostProcessResult()

    class PostProcessResult {
        @JvmField
        var enabled = false
    }
}
