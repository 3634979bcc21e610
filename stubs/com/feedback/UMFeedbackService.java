// Stand-in for the Umeng feedback SDK: feedback is not available here.
package com.feedback;

import android.app.Activity;
import android.widget.Toast;

public class UMFeedbackService {
	public static void openUmengFeedbackSDK(Activity activity) {
		Toast.makeText(activity, "意见反馈暂不可用", Toast.LENGTH_SHORT).show();
	}
}
