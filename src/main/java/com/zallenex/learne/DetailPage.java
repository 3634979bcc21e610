/*
 * Shows one book's details fetched as JSON and lets the user favour it, download it or jump to its
 * lessons. The constructor binds the views and starts a DetailTask at once. While the task runs,
 * placeholder texts show, the favour and download controls are disabled and a cancellable progress
 * dialog is up. On success the parsed Book fills the views, the cover comes from the image cache
 * or from an asynchronous load, and up to three recommendations are tagged with their book ids. A
 * failed or unparsable response opens a dialog that either retries through loadData or finishes
 * the activity.
 */
package com.zallenex.learne;

import android.akimi.ImageManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zallenex.learne.api.util.ApiTask;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.db.DbHelper;
import com.zallenex.learne.download.DownloadBookTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailPage extends Page implements ImageManager.ImageDownloaderCallback {

    private int mBookId;

    private ImageView mCoverImage;
    private TextView mName;
    private TextView mLevel;
    private ToggleButton mFavour;
    private TextView mDownload;
    private TextView mFreeListen;
    private TextView mDescription;
    TextView mRecommend;
    TextView[] mRecommends;

    private Book mBook;
    private DetailTask mDetailTask;

    /**
     * Casts the app-wide helper to DbHelper; the favour toggle and onResume both use it.
     */
    public static DbHelper getDbHelper() {
        return (DbHelper) LearnApp.getInstance().getIDbHelper();
    }

    public DetailPage(Activity activity, int bookId) {
        super(activity, View.inflate(activity, R.layout.detailpage_layout, null));
        mBookId = bookId;
        setupViews();
        loadData();
    }

    /**
     * Offered after any failed load; retrying starts a fresh task through loadData, which cancels
     * the previous one first.
     */
    void showReLoadDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("请选择");
        builder.setMessage("获取书本信息失败，请重试！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadData();
            }
        });
        builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
            }
        });
        builder.show();
    }

    private void setupViews() {
        mCoverImage = (ImageView) findViewById(R.id.cover);
        mName = (TextView) findViewById(R.id.name);
        mLevel = (TextView) findViewById(R.id.level);
        mFavour = (ToggleButton) findViewById(R.id.favour);
        mDownload = (TextView) findViewById(R.id.download);
        mFreeListen = (TextView) findViewById(R.id.linsten);
        mDescription = (TextView) findViewById(R.id.detail);
        mRecommend = (TextView) findViewById(R.id.recommend);
        // Fixed at three slots; onApiCompleted fills at most this many, and a slot without a tag
        // ignores clicks.
        mRecommends = new TextView[3];
        mRecommends[0] = (TextView) findViewById(R.id.recommend1);
        mRecommends[1] = (TextView) findViewById(R.id.recommend2);
        mRecommends[2] = (TextView) findViewById(R.id.recommend3);
        for (int i = 0; i < 3; i++) {
            mRecommends[i].setSelected(true);
            mRecommends[i].setOnClickListener(onRecommendClicked);
        }
        mFavour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Adding needs the loaded Book, so a check made before a response has parsed
                // writes nothing; removal needs only the id.
                if (isChecked) {
                    if (mBook != null) {
                        getDbHelper().addFavour(mBook);
                    }
                } else {
                    getDbHelper().removeFavour(mBookId);
                }
            }
        });
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is enabled only after a response yields a non-null mBook.
                DownloadBookTask.downloadBook(mActivity, mBook);
            }
        });
        // Opens the lessons tab; the cast requires this page to be hosted by a DetailActivity.
        mFreeListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DetailActivity) mActivity).showPage(1);
            }
        });
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url, int code) {
        // The url is not checked because this page asks for only its cover; a null bitmap leaves
        // the loading placeholder in place.
        if (bitmap != null) {
            mCoverImage.setImageBitmap(bitmap);
        }
    }

    private void loadData() {
        // Only one task is kept, and any previous one is cancelled before the new request starts.
        if (mDetailTask != null) {
            mDetailTask.cancel(true);
        }
        // The request carries the book id as its id parameter; true is passed as the userCache
        // flag.
        mDetailTask = new DetailTask("http://api.example/json/english/english_info.jsp?id=" + mBookId, true);
        mDetailTask.execute();
    }

    View.OnClickListener onRecommendClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags hold the Integer ids set in onApiCompleted; slots never filled have no tag and
            // are ignored.
            Integer bookId = (Integer) v.getTag();
            if (bookId != null) {
                // The current screen finishes and a new DetailActivity opens for the recommended
                // book, so each hop replaces the screen rather than stacking on it.
                mActivity.finish();
                DetailActivity.launch(mActivity, bookId.intValue());
            }
        }
    };

    /**
     * The progress dialog is created in onApiStart, so onApiCompleted and onCancel depend on
     * onApiStart having run first.
     */
    class DetailTask extends ApiTask implements DialogInterface.OnCancelListener {

        ProgressDialog progressDialog;

        public DetailTask(String url, boolean userCache) {
            super(url, userCache);
        }

        @Override
        public void onApiStart(String url) {
            LogUtil.i(url);
            mName.setText("正在获取,请稍后...");
            // These stay disabled until a parsed Book re-enables them in onApiCompleted.
            mDownload.setEnabled(false);
            mFavour.setEnabled(false);
            mLevel.setText("难度:正在获取,请稍后...");
            mDescription.setText("正在获取,请稍后...");
            mRecommend.setText("相关推荐");
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在获取书本信息...");
            // Cancelling the dialog, for example with the back key, cancels the task and finishes
            // the activity through onCancel.
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }

        @Override
        public boolean onApiCompleted(String url, String data, boolean requestOk) {
            progressDialog.dismiss();
            // An unsuccessful request or an empty body goes straight to the retry dialog.
            if (!requestOk || TextUtils.isEmpty(data)) {
                showReLoadDlg();
                return false;
            }
            LogUtil.i(data);
            try {
                JSONObject jsonObject = new JSONObject(data);
                mBook = Book.create(jsonObject.getJSONObject("obj"));
                // If the obj entry yields no Book, the placeholders and disabled controls stay,
                // yet the recommendations are still parsed below.
                if (mBook != null) {
                    mName.setText(mBook.getName());
                    mLevel.setText("难度:" + mBook.getLevel());
                    mDescription.setText(mBook.getDescription());
                    mFavour.setEnabled(true);
                    mDownload.setEnabled(true);
                    LogUtil.i(jsonObject.getJSONObject("obj").toString());
                    TextView bookNameView = (TextView) findViewById(R.id.bookName2);
                    // The name overlay is shown only when the book has no cover image URL.
                    bookNameView.setVisibility(View.INVISIBLE);
                    if (LearnApp.getLearnApp().getConfigHelper().isNoImage()) {
                        mCoverImage.setVisibility(View.GONE);
                    } else if (!TextUtils.isEmpty(mBook.getImage())) {
                        Bitmap coverBitmap = LearnApp.getImageManager().getBitmap(mBook.getImage());
                        if (coverBitmap == null) {
                            mCoverImage.setImageResource(R.drawable.loading);
                            // The tag records which image this view waits for; the callback sets
                            // the bitmap without checking it.
                            mCoverImage.setTag(mBook.getImage());
                            LearnApp.getImageManager().loadImage(mBook.getImage(), 0,
                                    DetailPage.this);
                        } else {
                            mCoverImage.setImageBitmap(coverBitmap);
                        }
                    } else {
                        bookNameView.setVisibility(View.VISIBLE);
                        bookNameView.setText(mBook.getName());
                        mCoverImage.setImageResource(R.drawable.noimage_bg);
                    }
                }
                // getJSONArray throws when list is missing, and the catch then shows the retry
                // dialog even though the book fields were already filled.
                final JSONArray jsonArray = jsonObject.getJSONArray("list");
                // Bounded by both sizes: a list of five fills three slots, while a list of one
                // fills only the first.
                for (int i = 0; i < jsonArray.length() && i < mRecommends.length; i++) {
                    JSONObject temp = jsonArray.getJSONObject(i);
                    mRecommends[i].setText(temp.getString("name"));
                    mRecommends[i].setTag(temp.getInt("id"));
                    mRecommends[i].setVisibility(View.VISIBLE);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showReLoadDlg();
            return false;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Avoids cancelling a task that is already cancelled; finishing follows either way, so
            // dismissing the dialog always leaves the screen.
            if (!isCancelled()) {
                this.cancel(true);
            }
            mActivity.finish();
        }

    }

    @Override
    protected void onResume() {
        // Re-read on every resume so changes made elsewhere, such as on the favourites list, show
        // here. When the state differs, setChecked also runs the toggle listener, which writes the
        // same state back.
        mFavour.setChecked(getDbHelper().isFavour(mBookId));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending request when the page is torn down.
        if (mDetailTask != null) {
            mDetailTask.cancel(true);
        }
        super.onDestroy();
    }

    Book getBook() {
        return mBook;
    }
}
