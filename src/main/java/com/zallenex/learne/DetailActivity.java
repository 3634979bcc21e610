/*
 * Hosts a two-tab screen for one book, with a detail page and a lesson page in a ViewPager and a
 * RadioGroup of tabs that mirrors the pager. The book id comes from the launch intent or from a
 * saved state bundle. It must be read before setupViews, because both pages are constructed with
 * it. Checking a tab moves the pager, and swiping a page checks the matching tab and switches the
 * header title, so each control keeps the other in step.
 */
package com.zallenex.learne;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.zallenex.learne.ad.AdViewHelper;
import com.zallenex.learne.data.Book;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends UMengActivity implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    protected ViewPager mViewPager;

    protected RadioGroup mTabGroup;

    /**
     * Key for both the intent extra and the saved-state entry, so parserBundle reads either bundle
     * the same way.
     */
    public static final String EXTRA_BOOKID = "bookId";

    private int mBookId;

    DetailPage mDetailPage;
    LessonPage mLessonPage;
    HeadLayoutHelper mHeadLayoutHelper;

    /**
     * Puts EXTRA_BOOKID into the intent; onCreate expects it in the extras when there is no saved
     * state.
     */
    public static void launch(Context context, int bookId) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra(EXTRA_BOOKID, bookId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_layout);
        if (savedInstanceState != null) {
            parserBundle(savedInstanceState);
        } else {
            parserBundle(getIntent().getExtras());
        }
        mHeadLayoutHelper = new HeadLayoutHelper(findViewById(R.id.headLayout), this);
        mHeadLayoutHelper.setTitle("书籍简介");
        setupViews();
        AdViewHelper.initAd(this);
    }

    protected void setupViews() {
        mTabGroup = (RadioGroup) findViewById(R.id.tabGroup);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        List<View> views = new ArrayList<View>();
        mDetailPage = new DetailPage(this, mBookId);
        startManagingPage(mDetailPage);
        mLessonPage = new LessonPage(this, mBookId);
        startManagingPage(mLessonPage);
        // The order of adding sets the pager positions: detail at 0 and lessons at 1. These match
        // radio0 and radio1 and the index that showPage(1) expects.
        views.add(mDetailPage.getView());
        views.add(mLessonPage.getView());
        mViewPager.setAdapter(new ViewPagerAdapter(views));
        mViewPager.setOnPageChangeListener(this);
        mTabGroup.setOnCheckedChangeListener(this);
    }

    public void showPage(int index) {
        // Relies on the tab ids being consecutive, so index 1 maps to radio1; checking fires
        // onCheckedChanged, which moves the pager.
        mTabGroup.check(R.id.radio0 + index);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.d(DetailActivity.class, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        parserBundle(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d(DetailActivity.class, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_BOOKID, mBookId);
    }

    private void parserBundle(Bundle bundle) {
        // getInt yields 0 when the key is absent.
        mBookId = bundle.getInt(EXTRA_BOOKID);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio0:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.radio1:
                mViewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Checking the tab that is already checked does nothing, and setCurrentItem on the current
        // item does not fire onPageSelected again, so the tab and page listeners do not loop.
        mTabGroup.check(R.id.radio0 + position);
        if (position == 0) {
            mHeadLayoutHelper.setTitle("书籍简介");
        } else {
            mHeadLayoutHelper.setTitle("书籍目录");
        }
    }

    Book getBook() {
        // Null until the detail page's request has parsed a book.
        return mDetailPage.getBook();
    }
}
