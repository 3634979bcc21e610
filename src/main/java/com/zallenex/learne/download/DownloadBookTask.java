/*
 * Fetches a book's chapter list in one request and queues a download for each parsed lesson that
 * LearnApp says can be downloaded. Each lesson is tagged with the book's id and its list position,
 * and one toast reports failure, a missing storage card or how many were queued.
 */
package com.zallenex.learne.download;

import android.app.Activity;
import android.widget.Toast;

import com.zallenex.learne.LearnApp;
import com.zallenex.learne.api.util.ApiTask;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.Lesson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a book's whole chapter list and queues every lesson not downloaded yet.
 */
public class DownloadBookTask extends ApiTask {
    private Activity mActivity;
    private Book mBook;

    public static void downloadBook(Activity activity, Book book) {
        new DownloadBookTask(activity, book).execute();
    }

    private DownloadBookTask(Activity activity, Book book) {
        // The whole list on one page, as LessonPage asks for it page by page.
        super("http://lessons.example/json/english/english_chapter_list.jsp?englishId=" + book.id
                + "&p=1&size=" + book.count);
        mActivity = activity;
        mBook = book;
    }

    @Override
    public void onApiStart(String url) {
    }

    @Override
    public boolean onApiCompleted(String url, String data, boolean state) {
        if (!state || data == null) {
            showToast("获取章节列表失败,请稍后再试");
            return false;
        }
        int queued = 0;
        try {
            JSONArray list = new JSONObject(data).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                Lesson lesson = Lesson.create(list.getJSONObject(i));
                if (lesson == null) {
                    continue;
                }
                lesson.setType(Lesson.TYPE_NET);
                lesson.setNumAlbum(mBook.id);
                // Index is the position in the reply, so skipped entries leave gaps: if entry 2 of
                // 5 fails to parse, indexes are 0, 1, 3, 4.
                lesson.setIndex(i);
                if (LearnApp.getLearnApp().canDownload(lesson)) {
                    long ret = LearnApp.getLearnApp().download(mBook, lesson);
                    // -2 means no storage card; the loop stops at once, so lessons already queued
                    // stay queued and no count toast is shown.
                    if (ret == -2) {
                        showToast("没有存储卡，无法下载");
                        return true;
                    } else if (ret >= 0) {
                        queued++;
                    }
                }
            }
        } catch (JSONException e) {
            showToast("获取章节列表失败,请稍后再试");
            return false;
        }
        showToast(queued == 0 ? "全部章节已在下载列表中" : "已添加" + queued
                + "个下载任务，下载进度在我的空间我的下载中查看");
        return true;
    }

    private void showToast(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
    }
}
