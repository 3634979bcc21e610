/*
 * Hosts three pages (latest, class and rank) in a ViewPager and keeps it in step with a RadioGroup
 * of tabs. Checking a tab moves the pager, and swiping the pager checks the matching tab. A head
 * button for the AppConnect offers screen appears only when AppConnect reports that ads are shown.
 * A search button opens SearchActivity. The back key is held back in onKeyDown.
 */
package com.zallenex.learne;

import android.akimi.AppConnect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.zallenex.learne.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

public class BookshelfActivity extends UMengActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener{
    protected RadioGroup mTabGroup;
    protected ViewPager mViewPager;
    protected LatestPage mLatestPage;
    protected ClassPage mClassPage;
	protected RankPage mRankPage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshelf_layout);
		this.setupViews();
		
		View zallenexHeadBtn=findViewById(R.id.zallenexHeadBtn);
		// The decision is made once in onCreate. The button's visibility does not change while the
		// activity lives.
		if(AppConnect.getInstance(this).isShowAd()){
		    zallenexHeadBtn.setVisibility(View.VISIBLE);
		    zallenexHeadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppConnect.getInstance(BookshelfActivity.this.getActivity()).showAppOffers(BookshelfActivity.this.getActivity());
                }
            });
		}else{
		    zallenexHeadBtn.setVisibility(View.GONE);
		}
    }

    protected void setupViews(){
        mTabGroup=(RadioGroup) this.findViewById(R.id.tabGroup);
        mViewPager=(ViewPager)this.findViewById(R.id.viewPager);
        // The order of this list fixes the page indexes 0, 1 and 2, which must match radio0,
        // radio1 and radio2 in onCheckedChanged and onPageSelected.
        List<View> data=new ArrayList<View>();
        mLatestPage=new LatestPage(this);
        mClassPage=new ClassPage(this);
        mRankPage=new RankPage(this);
        data.add(mLatestPage.getView());
        data.add(mClassPage.getView());
        data.add(mRankPage.getView());
        mViewPager.setAdapter(new ViewPagerAdapter(data));
        mViewPager.setOnPageChangeListener(this);
        mTabGroup.setOnCheckedChangeListener(this);
        
        this.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                SearchActivity.launch(BookshelfActivity.this.getActivity());
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int i) {
        // Ids other than the three tab radios leave the pager unchanged.
        switch(i){
        case R.id.radio0:
            mViewPager.setCurrentItem(0);
            break;
        case R.id.radio1:
            mViewPager.setCurrentItem(1);
            break;
        case R.id.radio2:
            mViewPager.setCurrentItem(2);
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
    public void onPageSelected(int i) {
      // tab radio ids are consecutive, starting at radio0
      int index=R.id.radio0+i;
        // Checking the tab calls onCheckedChanged, which asks for the page that is already
        // current. ViewPager fires no new selection for that, so the two listeners do not call
        // each other in a loop.
        mTabGroup.check(index);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses skip the superclass, so the base Activity handling of the back key is not
        // run here. Every other key is passed on.
        if(keyCode!=KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);
       return false;
    }
}
