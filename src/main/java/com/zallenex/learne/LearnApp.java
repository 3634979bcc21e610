/*
 * Application object that sets up shared services and offers helpers for lesson downloads, local
 * files and playback state. onCreate prepares image-cache and lyric directories on external
 * storage, falling back to the internal cache when creation fails. It then creates the database
 * helper, registers a download observer and config helper, and loads proverbs on a background
 * thread. Each download is tracked twice: by the download manager under the lesson id as key, and
 * in the app's own download table linking book, lesson and task id.
 */
package com.zallenex.learne;

import android.akimi.ImageManager;
import android.akimi.Tools;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Toast;

import com.andfly.download.DownloadInfo;
import com.andfly.download.DownloadManager;
import com.andfly.download.Downloads;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.Lesson;
import com.zallenex.learne.db.BookDataBaseBuilder;
import com.zallenex.learne.db.DbHelper;
import com.zallenex.learne.db.LessonDataBaseBuilder;
import com.zallenex.learne.download.DownloadCompleteObserver;
import com.zallenex.learne.media.BaseApplication;
import com.zallenex.learne.media.IDbHelper;
import com.zallenex.learne.media.PlayerEngine;
import com.zallenex.learne.media.PlaylistEntry;
import com.zallenex.learne.proverb.Proverb;

import java.io.File;

public class LearnApp extends BaseApplication {
	private DbHelper dbHelper;
	private ImageManager mImageManager;
	public File imageCacheDir;
	private ConfigHelper mConfigHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		// If mkdirs fails, the second exists check sends images to the internal cache directory
		// instead.
		imageCacheDir = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/learnE/.ImageCache");
		if (!imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}
		if (imageCacheDir.exists()) {
			mImageManager = new ImageManager(this, imageCacheDir);
		} else {

			mImageManager = new ImageManager(this, this.getCacheDir());
		}
		// Lyrics use the same fallback: lyricDir becomes the internal cache directory when the
		// folder cannot be created.
		lyricDir = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/learnE/lyric");
		if (!lyricDir.exists()) {
			lyricDir.mkdirs();
		}
		if (!lyricDir.exists()) {
			lyricDir = this.getCacheDir();
		}
		dbHelper = new DbHelper(this);
		DownloadManager.getInstance(this).registerDownloadObserver(new DownloadCompleteObserver());
		mConfigHelper = new ConfigHelper(this);
		mProverb=new Proverb(this);
		// getProverb can return the object before this thread has finished loading.
		new Thread() {
			@Override
			public void run() {
				mProverb.loadProverb();
			}
		}.start();

	}

	public static ImageManager getImageManager() {
		return ((LearnApp) getInstance()).mImageManager;
	}

	@Override
	public IDbHelper getIDbHelper() {
		return dbHelper;
	}

	public DbHelper getDbHelper() {
		return dbHelper;
	}

	public ConfigHelper getConfigHelper() {
		return mConfigHelper;
	}

	private File lyricDir;
	private Proverb mProverb;
	public Proverb getProverb() {
		return mProverb;
	}

	/**
	 * Decodes the hex into bytes, then builds a String with the platform default charset.
	 */
	public static String fromHex(String hexStr) {
		return new String(toByte(hexStr));
	}

	/**
	 * Reads two hex digits per byte; an odd trailing digit is dropped because len rounds down. For
	 * example, "0aff" gives 10 and 255, and byteValue turns 255 into -1. A non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(
					hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		return result;
	}

	public File getTxtFile(Lesson lesson) {
		// The file name is the MD5 of the decoded URL, so a lesson always maps to the same file in
		// lyricDir.
		return new File(lyricDir, Tools.getMD5Str(fromHex(lesson.textFileUrl)));
	}

	public File getLRCFile(Lesson lesson) {
		return new File(lyricDir, Tools.getMD5Str(fromHex(lesson.lrcFileUrl)));
	}

	/**
	 * Downloads go under this fixed path, apart from the external-storage folders prepared in
	 * onCreate.
	 */
	public static final File BASE_DIR = new File("/sdcard/learne/downloads");

	public static File formatLocalBookDir(Book book) {
		return new File(BASE_DIR, String.valueOf(book.id));
	}

	public static String formatLocalLessonName(Lesson lesson) {
		// The zero-padded index keeps files in lesson order. For example, index 7 named Intro
		// gives 0007_Intro.mp3.
		return String.format("%04d_%s.mp3", lesson.getIndex(),
				lesson.getName());
	}

	public File getLyricDir() {
		return lyricDir;
	}

	public static LearnApp getLearnApp() {
		return (LearnApp) getInstance();
	}

	public DownloadInfo getDownloadInfo(Lesson lesson) {
		DownloadManager downloadManager = DownloadManager.getInstance(this);
		// Looks up the task whose key is the lesson id, the key download() passes. Returns null
		// when there is none and closes the cursor either way.
		Cursor cursor = downloadManager.query("downloads",
				null, "key = " + lesson.getId(), null,
				null, null, null, null);
		DownloadInfo downloadInfo = null;
		if (cursor != null && cursor.moveToFirst()) {
			downloadInfo = new DownloadInfo(this);
			downloadInfo.updateFromDatabase(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return downloadInfo;
	}

	/**
	 * 根据taskId 获取 DownloadInfo
	 * 
	 * @param taskId
	 * @return
	 */
	public DownloadInfo getDownloadInfo(long taskId) {
		DownloadManager downloadManager = DownloadManager.getInstance(this);
		// Same lookup as above, but matches the manager's row id, which is the task id.
		Cursor cursor = downloadManager.query("downloads",
				null, "_id = " + taskId, null, null, null,
				null, null);
		DownloadInfo downloadInfo = null;
		if (cursor != null && cursor.moveToFirst()) {
			downloadInfo = new DownloadInfo(this);
			downloadInfo.updateFromDatabase(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return downloadInfo;
	}

	/**
	 * 控制下载
	 * 
	 * @param taskId
	 * @param status
	 * @return
	 */
	public long setControlStatus(long taskId, int status) {
		DownloadManager downloadManager = DownloadManager.getInstance(this);
		long ret = downloadManager.setControlStatus(taskId, status);
		LogUtil.i("setControlStatus taskId:" + taskId + " status:" + status
				+ " ret:" + ret);
		return ret;
	}

	/**
	 * 删除记录表中相关数据
	 * 
	 * @param taskId
	 * @return
	 */
	public long removeFromDownload(long taskId) {
		// Removes only the app's own link row; the manager's task is left as is.
		return dbHelper.getWritableDatabase().delete("download",
				"taskId = " + taskId, null);
	}

	/**
	 * 删除下载记录及下载任务
	 * 
	 * @param taskId
	 * @return
	 */
	public long delete(long taskId) {
		// Deletes the link row, then the manager's task, and returns the manager's result.
		removeFromDownload(taskId);
		return DownloadManager.getInstance(this).delete(taskId);
	}

	/**
	 * 下载专辑里面的某个音频
	 * 
	 * @param book
	 * @param lesson
	 * @return
	 */
	public long download(Book book, Lesson lesson) {
		// Returns -2 when external storage is not mounted, before anything is written.
		if (!hasSDCard()) {
			return -2;
		}
		// The lesson and book rows are inserted or updated by their ids before any task starts.
		ContentValues values = new LessonDataBaseBuilder().deconstruct(lesson);
		dbHelper.updateOrInsert("lesson", "lessonId='" + lesson.getId() + "'",
				values);
		values = new BookDataBaseBuilder().deconstruct(book);
		dbHelper.updateOrInsert("book", "bookId='" + book.getId() + "'",
				values);
		DownloadInfo downloadInfo = getDownloadInfo(lesson);
		long taskId;
		if (downloadInfo == null) {

			// No task yet, so a new one starts under the lesson id as key, the key
			// getDownloadInfo(lesson) looks up.
			taskId = DownloadManager.getInstance(this).download(
					String.valueOf(lesson.getId()), lesson.getRealUrl(),
					formatLocalBookDir(book),
					formatLocalLessonName(lesson), false, lesson.getName(),
					null, true, String.valueOf(book.id));
		} else {
			// An existing task is reused as is unless it succeeded and its file is missing.
			// Running, pending or failed tasks keep their id.
			taskId = downloadInfo.mId;
			if (Downloads.isStatusSuccess(downloadInfo.mStatus)) {
				File file = new File(downloadInfo.mFilePath,
						downloadInfo.mFileName);
				// 已完成但文件丢失时重新下载
				if (!file.exists()) {
					delete(taskId);
					taskId = DownloadManager.getInstance(this).download(
							String.valueOf(lesson.getId()), lesson.getRealUrl(),
							formatLocalBookDir(book),
							formatLocalLessonName(lesson), false,
							lesson.getName(), null, true,
							String.valueOf(book.id));
				}
			}
		}
		// The link row is written for the resulting task id with complited set to 0, even when a
		// finished task was reused.
		ContentValues cv = new ContentValues();
		cv.put("bookId", book.id);
		cv.put("lessonId", lesson.getId());
		cv.put("taskId", taskId);
		cv.put("complited", 0);
		dbHelper.updateOrInsert("download", "taskId='" + taskId + "'", cv);
		return taskId;
	}

	public static boolean hasSDCard() {
		// True only for MEDIA_MOUNTED, so read-only storage counts as unavailable.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * 发送下载变化通知广播
	 */
	public void notifyDownload() {

		Intent intent = new Intent(
				"com.zallenex.learne.download.action.NOTIFY_DOWNLOAD");
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * 是否可以下载
	 * 
	 * @param lesson
	 * @return
	 */
	public boolean canDownload(Lesson lesson) {
		// True when no task exists, or when a succeeded task's file is gone; any other existing
		// task gives false.
		DownloadInfo downloadInfo = getDownloadInfo(lesson);
		boolean result = false;
		if (downloadInfo == null) {
			result = true;
		} else {
			if (Downloads.isStatusSuccess(downloadInfo.mStatus)) {
				File file = new File(downloadInfo.mFilePath,
						downloadInfo.mFileName);
				if (!file.exists()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 删除已下载文件
	 * 
	 * @param lesson
	 * @return
	 */
	public boolean deleteFile(Lesson lesson) {
		DownloadInfo downloadInfo = getDownloadInfo(lesson);
		return deleteFile(downloadInfo);
	}

	/**
	 * 删除文件
	 * 
	 * @param downloadInfo
	 * @return
	 */
	public boolean deleteFile(DownloadInfo downloadInfo) {
		// The result depends only on whether a record was found. With one, both task records are
		// removed, the file is deleted, listeners are notified and success is shown.
		boolean result = false;
		if (downloadInfo != null) {
			getLearnApp().delete(downloadInfo.mId);
			File file = new File(downloadInfo.mFilePath, downloadInfo.mFileName);
			file.delete();
			getLearnApp().notifyDownload();
			showToast("删除文件成功");
			result = true;
		} else {
			showToast("删除文件失败");
		}
		return result;
	}

	/**
	 * 显示消息
	 * 
	 * @param tipString
	 */
	void showToast(String tipString) {
		Toast.makeText(this, tipString, Toast.LENGTH_LONG).show();
	}

	/**
	 * 获取播放器
	 */
	public static PlayerEngine getPlayerEngine() {
		return BaseApplication.getInstance().getPlayerEngineInterface();
	}

	/**
	 * 此lesson对应是否正在播放
	 * 
	 * @param lesson
	 * @return
	 */
	public boolean isPlaying(Lesson lesson) {
		// False when there is no media player. Otherwise true only if the current entry's album id
		// equals lesson.getNumAlbum() and its track id equals the lesson id.
		if (getPlayerEngine().getMediaPlayer() != null) {
			PlaylistEntry playlistEntry = getPlayerEngine().getMediaPlayer()
					.playlistEntry;
			if (lesson.getNumAlbum() == playlistEntry.getAlbum().getId()
					&& playlistEntry.getTrack().getId() == lesson.getId()) {
				return true;

			}
		}
		return false;
	}

}
