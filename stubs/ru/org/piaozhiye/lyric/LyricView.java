// Stand-in for the piaozhiye lyric library: a view that shows timed lyrics around the current line.
package ru.org.piaozhiye.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LyricView extends View {

	private List<Lyric.Sentence> mList = new ArrayList<Lyric.Sentence>();
	private int mIndex;
	private int mTextHeight;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mCurrentPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setmLyric(Lyric lyric) {
		setSentencelist(lyric.list);
	}

	public void setSentencelist(List<Lyric.Sentence> list) {
		mList = list;
		mIndex = 0;
		invalidate();
	}

	public void setNotCurrentPaintColor(int color) {
		mPaint.setColor(color);
	}

	public void setCurrentPaintColor(int color) {
		mCurrentPaint.setColor(color);
	}

	public void setLrcTextSize(float size) {
		mPaint.setTextSize(size);
		mCurrentPaint.setTextSize(size);
	}

	public void setTexttypeface(Typeface typeface) {
		mPaint.setTypeface(typeface);
		mCurrentPaint.setTypeface(typeface);
	}

	public void setBrackgroundcolor(int color) {
		setBackgroundColor(color);
	}

	public void setTextHeight(int height) {
		mTextHeight = height;
	}

	/**
	 * The current line is the last one started by time (ms); the first before any has.
	 */
	public int updateIndex(long time) {
		mIndex = 0;
		while (mIndex + 1 < mList.size() && mList.get(mIndex + 1).fromTime <= time) {
			mIndex++;
		}
		return mIndex;
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * The current line is centred; the others follow above and below, one text height apart.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < mList.size(); i++) {
			canvas.drawText(mList.get(i).content, getWidth() / 2, getHeight() / 2 + (i - mIndex) * mTextHeight,
					i == mIndex ? mCurrentPaint : mPaint);
		}
	}
}
