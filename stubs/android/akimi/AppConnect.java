// Stand-in for the ad and update service: ads shown (nothing was paid to hide them), no update, no network.
package android.akimi;

import android.content.Context;
import android.widget.Toast;

public class AppConnect {
	public interface IUpdateListener {
		void onUpdateReturned(int updateStatus);
	}

	private static final AppConnect INSTANCE = new AppConnect();

	public static AppConnect getInstance(Context context) {
		return INSTANCE;
	}

	public boolean isShowAd() {
		return true;
	}

	public void setAdFreePoints(int points) {
	}

	/** Answers 1: no new version. */
	public void update(Context context, IUpdateListener listener) {
		listener.onUpdateReturned(1);
	}

	public boolean isBindEnable() {
		return false;
	}

	public void showUpdateDialog(Context context) {
		Toast.makeText(context, "没有新版本", Toast.LENGTH_SHORT).show();
	}

	public void showBindDialog(Context context) {
		Toast.makeText(context, "绑定服务不可用", Toast.LENGTH_SHORT).show();
	}

	public void showAppOffers(Context context) {
		Toast.makeText(context, "暂无推荐应用", Toast.LENGTH_SHORT).show();
	}

	public void getScrAdInfos() {
	}
}
