/*
 * Lesson is a Track parsed from a chapter JSON object, with URLs for its text and lyric files, a
 * file size and a net or local type. Its URL is passed through LearnApp.fromHex whenever it is
 * read. Its local path comes only from a finished download whose file is still on disk.
 */
package com.zallenex.learne.data;

import com.andfly.download.DownloadInfo;
import com.andfly.download.Downloads;
import com.zallenex.learne.LearnApp;
import com.zallenex.learne.media.Track;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Lesson extends Track {
	private static final long serialVersionUID = -4374463079219472994L;

	/**
	 * Values for type. They are stored in the lesson and history tables, and those tables are
	 * matched on them.
	 */
	public static final int TYPE_NET = 0;
	public static final int TYPE_LOCAL = 1;

	public int fileSize;
	
	/**
	 * Defaults to TYPE_NET (0), because create never sets it.
	 */
	protected int type;
	public String textFileUrl;
	public String lrcFileUrl;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String getRealUrl() {
		// The inherited URL goes through LearnApp.fromHex before it is returned, so callers get
		// the converted form rather than the stored one.
		String url = super.getRealUrl();
		return LearnApp.fromHex(url);
	}

	@Override
	public String getLocalPath() {
		// Gives a path only when the download status counts as success and the file still exists.
		// Otherwise it returns null; for example, a finished download whose file was later deleted
		// yields null.
		DownloadInfo info = LearnApp.getLearnApp().getDownloadInfo(this);

		if (info != null && Downloads.isStatusSuccess(info.mStatus)) {
			File file = new File(info.mFilePath, info.mFileName);
			if (file.exists())
				return file.getPath();
		}

		return null;
	}

	@Override
	public String toString() {
		return "Lesson [type=" + type
				+ ", textFileUrl=" + textFileUrl + ", lrcFileUrl="
				+ lrcFileUrl + ", fileSize=" + fileSize + "]";
	}

	public static Lesson create(JSONObject json) {
		Lesson lesson = null;
		if (json == null) {

		} else {
			try {
				lesson = new Lesson();
				lesson.id = json.getInt("id");
				lesson.name = json.getString("chapterName");
				lesson.textFileUrl = json.getString("textFileUrl");
				lesson.url = json.getString("audioFileUrl");
				lesson.lrcFileUrl = json.getString("lrcFileUrl");
				lesson.fileSize = json.getInt("fileSize");
			} catch (JSONException e) {
				e.printStackTrace();
				lesson = null;
			}
		}
		return lesson;
	}

}
