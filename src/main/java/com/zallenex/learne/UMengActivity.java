/*
 * Base activity that forwards pause and resume to MobclickAgent and to every registered Page, and
 * forwards destroy to every Page. Pages join through startManagingPage and leave through
 * stopManagingPage, with the list guarded by its own lock. It also offers helpers to show or hide
 * the soft keyboard and to show a short toast.
 */
package com.zallenex.learne;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class UMengActivity extends Activity {
    InputMethodManager mInputMethodManager;
    private final ArrayList<Page> mManagedPages = new ArrayList<Page>();

    public UMengActivity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate, so the field is set before any subclass code after
        // super.onCreate runs.
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pages are paused after the activity's own onPause, in the order they were registered.
        synchronized (mManagedPages) {
            final int N = mManagedPages.size();
            for (int i = 0; i < N; i++) {
                mManagedPages.get(i).onPause();
            }
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (mManagedPages) {
            final int N = mManagedPages.size();
            for (int i = 0; i < N; i++) {
                mManagedPages.get(i).onResume();
            }
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Pages are destroyed before super.onDestroy runs.
        synchronized (mManagedPages) {
            final int N = mManagedPages.size();
            for (int i = 0; i < N; i++) {
                mManagedPages.get(i).onDestroy();
            }
        }
        super.onDestroy();
    }

    public void startManagingPage(Page page) {
        synchronized (mManagedPages) {
            mManagedPages.add(page);
        }
    }

    public void stopManagingPage(Page page) {
        synchronized (mManagedPages) {
            mManagedPages.remove(page);
        }
    }

    /**
     * Returns the InputMethodManager's result, or false if no manager was obtained. Hiding uses
     * the decor view's window token, so the keyboard closes whichever view has focus, and
     * HIDE_NOT_ALWAYS leaves it open if the user forced it open.
     */
    public boolean setInputMethodVisibility(View view, boolean isShow) {
        boolean result = false;
        if (mInputMethodManager != null) {
            if (isShow) {
                result = mInputMethodManager.showSoftInput(view, 0);
            } else {
                result = mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return result;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
