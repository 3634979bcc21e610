/*
 * Shows a paged ranking of books that the user can re-sort by level. PageListHelper builds each
 * page's request URL and parses the JSON reply into Book objects. Each Book is wrapped in a
 * RankBook carrying its overall position and is added to the adapter with change notifications
 * switched off. notifyDataSetChanged then re-sorts everything loaded according to the spinner's
 * text, and it runs after every page and on every spinner choice. The first page (index 0, size
 * 20) loads in the constructor and again when the loading view asks for a refresh; tapping a row
 * opens that book's detail screen by id.
 */
package com.zallenex.learne;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextSwitcher;

import com.zallenex.learne.data.Book;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class RankPage extends Page implements AdapterView.OnItemClickListener {
	private PageListHelper mPageListHelper;
	private ListView mListView = (ListView)findViewById(R.id.list);
	BookAdapter mAdapter; 
	Spinner mSortMode = (Spinner) findViewById(R.id.spinner1);
	TipsHandler tipsHandler;
	LoadingPage mLoadingPage;
	public RankPage(Activity activity) {
		super(activity, View.inflate(activity, R.layout.rankpage_layout, null));
		mSortMode.setPrompt("请选择排序方式");
		mLoadingPage = new LoadingPage(findViewById(R.id.loadingView)) {
			@Override
			public void onRefresh() {
				// A refresh restarts from the first page with the same page size of 20 used by the
				// initial load.
				mPageListHelper.loadPage(0, 20);
			}

			@Override
			public void onOpenSetActivity() {
			}			
		};
		mPageListHelper = new PageListHelper(mListView,View.inflate(mActivity, R.layout.listview_footer_loading_bar,null)) {
			@Override
			public String onLoadStart(int page, int pagesize) {
				mLoadingPage.showLoading();
				// page is zero-based here but the request's p parameter is one-based, so page 0
				// with size 20 asks for p=1&size=20.
				return "http://english.learn.example/json/english/english_list.jsp?&do=paihang&p="+(page+1)+"&size="+pagesize;
			}
			
			@Override
			public boolean onLoadCompleted(int page, int pageSize, String url, String data, boolean succ) {
				mLoadingPage.showLoadFail();
				if(succ && !TextUtils.isEmpty(data)) {
					LogUtil.i(data);
					try {
						JSONArray jsonArray = new JSONArray(data);
						// A reply shorter than the requested size ends paging; 13 entries for a
						// size of 20, or an empty array, means no further pages are requested.
						if(jsonArray.length() != pageSize) {
							setNoMoreData();
						}
						// Adds go in without redrawing the list each time; notifyDataSetChanged
						// turns notifications back on and sorts once for the whole batch.
						mAdapter.setNotifyOnChange(false);
						for(int i=0;i<jsonArray.length();i++) {
							Book book = Book.create(jsonArray.getJSONObject(i));
							// A Book that cannot be built stops the loop; books already added from
							// this reply stay in the adapter, and no sort runs for this page.
							if(book == null) {
								return false;
							}
							// The rank is the book's zero-based place in the server's overall
							// order, for example page 2, size 20, i = 3 gives 43.
							mAdapter.add(new RankBook(book,page*pageSize+i));
						}
						notifyDataSetChanged();
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		};
		// The adapter is created before loadPage is first called below, so mAdapter is set by the
		// time a reply reaches onLoadCompleted.
		mAdapter = new BookAdapter(activity,mListView);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mLoadingPage.getEmptyView());
		mListView.setOnItemClickListener(this);
		
		mSortMode.setSelection(0);
		mSortMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Any change of sort choice re-sorts the books already loaded; nothing is fetched
				// again.
				notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		mPageListHelper.loadPage(0, 20);
		tipsHandler = new TipsHandler();
		tipsHandler.showTips((TextSwitcher)findViewById(R.id.tipSwitcher), LearnApp.getLearnApp().getProverb().getProverbs(), ConfigHelper.TIPS_SWITCHER_TIME);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		Book book = mAdapter.getItem(position);
		DetailActivity.launch(mActivity, book.getId());
	}

	/**
	 * Copies the displayed Book fields and adds rank, which is boxed so the comparators can call
	 * compareTo on it.
	 */
	class RankBook extends Book {
		private static final long serialVersionUID = -4969512781866033448L;
		public Integer rank;
		public RankBook(Book book,int rank) {
			id = book.id;
			name = book.name;
			largeName = book.largeName;
			smallName = book.smallName;
			count = book.count;
			level = book.level;
			image = book.image;
			description = book.description;
			this.rank = rank;
		}
	}

	/**
	 * Sorting goes by the spinner item's text; a text that matches none of the five branches
	 * leaves the current order unchanged.
	 */
	public void notifyDataSetChanged() {
		mAdapter.setNotifyOnChange(true);
		final String string = (String)mSortMode.getSelectedItem();
		LogUtil.i("notifyDataSetChanged:"+string);
		// The overall-ranking choice orders purely by the rank stored at load time.
		if(string.equals("总排行")) {
			mAdapter.sort(new Comparator<Book>(){
				@Override
				public int compare(Book object1, Book object2) {
					// These casts hold because onLoadCompleted only ever adds RankBook items to
					// the adapter.
					RankBook rankBook1 = (RankBook)object1;
					RankBook rankBook2 = (RankBook)object2;
					return rankBook1.rank.compareTo(rankBook2.rank);
				}}
			);
		} else if(string.equals("入门")) {
			mAdapter.sort(new Comparator<Book>(){
				@Override
				public int compare(Book object1, Book object2) {
					RankBook rankBook1 = (RankBook)object1;
					RankBook rankBook2 = (RankBook)object2;
					// Books whose level equals the chosen text come first, and each group keeps
					// rank order; for example, with "入门" chosen, book A (rank 5, level "中级")
					// against book B (rank 9, level "入门") gives t1 false and t2 true, so the
					// result is 1 and B is placed before A.
					boolean t1 = string.equals(object1.level);
					boolean t2 = string.equals(object2.level);
					if(t1 == t2) {
						return rankBook1.rank.compareTo(rankBook2.rank);
					} else if(t2){
						return 1;
					} else {
						return -1;
					}
				}}
			);
		} else if(string.equals("初级")) {
			// Same rule as the branch above, grouping books of this level first.
			mAdapter.sort(new Comparator<Book>(){
				@Override
				public int compare(Book object1, Book object2) {
					RankBook rankBook1 = (RankBook)object1;
					RankBook rankBook2 = (RankBook)object2;
					boolean t1 = string.equals(object1.level);
					boolean t2 = string.equals(object2.level);
					if(t1 == t2) {
						return rankBook1.rank.compareTo(rankBook2.rank);
					} else if(t2){
						return 1;
					} else {
						return -1;
					}
				}}
			);
		} else if(string.equals("中级")) {
			// Same level-first, then-rank rule for this level.
			mAdapter.sort(new Comparator<Book>(){
				@Override
				public int compare(Book object1, Book object2) {
					RankBook rankBook1 = (RankBook)object1;
					RankBook rankBook2 = (RankBook)object2;
					boolean t1 = string.equals(object1.level);
					boolean t2 = string.equals(object2.level);
					if(t1 == t2) {
						return rankBook1.rank.compareTo(rankBook2.rank);
					} else if(t2){
						return 1;
					} else {
						return -1;
					}
				}}
			);
		} else if(string.equals("高级")) {
			// Same level-first, then-rank rule for this level.
			mAdapter.sort(new Comparator<Book>(){
				@Override
				public int compare(Book object1, Book object2) {
					RankBook rankBook1 = (RankBook)object1;
					RankBook rankBook2 = (RankBook)object2;
					boolean t1 = string.equals(object1.level);
					boolean t2 = string.equals(object2.level);
					if(t1 == t2) {
						return rankBook1.rank.compareTo(rankBook2.rank);
					} else if(t2){
						return 1;
					} else {
						return -1;
					}
				}}
			);
		}
	}
	
}
