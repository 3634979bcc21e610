/*
 * Wires a shared header bar into an activity. The back button finishes the activity and the title
 * is set through setTitle. The right button appears only when AppConnect reports that ads should
 * show, and a click on it opens the offers screen.
 */
package com.zallenex.learne;

import android.akimi.AppConnect;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HeadLayoutHelper {

    Activity mActivity;
    public Button mBack, mRightButton;

    TextView mHeadTitle;
    View mHeadLayout;

    public HeadLayoutHelper(View headLayout, Activity activity) {
        mHeadLayout = headLayout;
        mActivity = activity;
        mBack = (Button) headLayout.findViewById(R.id.headBtnBack);
        mRightButton = (Button) headLayout.findViewById(R.id.btnRight);
        mHeadTitle = (TextView) headLayout.findViewById(R.id.headTxtTitle);
        mHeadTitle.setSelected(true);
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.finish();
            }

        });
        if (AppConnect.getInstance(mActivity).isShowAd()) {
            mRightButton.setVisibility(View.VISIBLE);
            mRightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppConnect.getInstance(mActivity).showAppOffers(mActivity);
                }

            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            mRightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lets activities change the title after construction, as DetailActivity does for each tab.
     */
    public void setTitle(String title) {
        mHeadTitle.setText(title);
    }

}
