// Stand-in for the ad SDK's image manager: covers cached in memory and in a folder, fetched in the background.
package android.akimi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zallenex.learne.api.util.LRU;

import java.io.File;

public class ImageManager {
	public interface ImageDownloaderCallback {
		void onImageLoaded(Bitmap bitmap, String url, int flag);
	}

	private final Context mContext;
	private final File mCacheDir;
	private final LRU<Bitmap> mCache = new LRU<Bitmap>();

	public ImageManager(Context context, File cacheDir) {
		mContext = context;
		mCacheDir = cacheDir;
	}

	/** From memory or the cache folder (file named by the URL's MD5), else null. */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = mCache.getFromCache(url);
		File file = new File(mCacheDir, Tools.getMD5Str(url));
		if (bitmap == null && file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				mCache.addToCache(url, bitmap);
			}
		}
		return bitmap;
	}

	/** Downloads into the cache folder in the background, then decodes and calls back on the main thread with the bitmap or null. */
	public void loadImage(final String url, final int flag, final ImageDownloaderCallback callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Tools.downloadFile(mContext, url, mCacheDir, Tools.getMD5Str(url));
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				callback.onImageLoaded(getBitmap(url), url, flag);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
