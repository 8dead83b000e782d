// Stand-in for Play Core's ReviewManager (com.google.android.play.core.review). A review flow is always
// granted; launching it logs that the review card was shown. As in the real API, the caller learns
// nothing of what the user did.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager
{
    ReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() { return Tasks.forResult(new ReviewInfo()); }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo)
    {
        Log.d("ReviewManager", "in-app review shown over " + activity.getClass().getSimpleName());
        return Tasks.forResult(null);
    }
}
