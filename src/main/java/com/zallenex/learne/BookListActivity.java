/*
 * Shows a paged list of books for one category, either a Child or a Group, chosen by the action
 * extra. launch puts the action and the serialized object into the intent. parserBundle reads them
 * back from the intent or the saved state, and onSaveInstanceState writes them again. setupViews
 * joins a PageListHelper to a BookAdapter: onLoadStart builds the request URL for a page, and
 * onLoadCompleted parses the JSON array of books into the adapter. The LoadingPage refresh
 * restarts at page 0, and a row click opens DetailActivity for that book's id.
 */
package com.zallenex.learne;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextSwitcher;

import com.zallenex.learne.ad.AdViewHelper;
import com.zallenex.learne.data.Book;
import com.zallenex.learne.data.Child;
import com.zallenex.learne.data.Group;

import org.json.JSONArray;
import org.json.JSONException;

public class BookListActivity extends UMengActivity implements AdapterView.OnItemClickListener{
    /**
     * The action value says which of mChild or mGroup holds the category. EXTRA_OBJECT carries
     * that object as a Serializable.
     */
    public static final String EXTRA_ACTION="action";
    public static final int ACTION_CHILD=1;
    public static final int ACTION_GROUP=0;
    public static final String EXTRA_OBJECT="obj";
    
    HeadLayoutHelper mHeadLayoutHelper;
    private ListView mListView;
    private PageListHelper mPageListHelper;

    BookAdapter mAdapter;
    /**
     * parserBundle fills only the field named by the action. The other stays null, and the null
     * checks in onLoadStart and onSaveInstanceState depend on that.
     */
    Child mChild;
    Group mGroup;
    LoadingPage mLoadingPage;
    
    TipsHandler tipsHandler;
    
    public static void launch(Context context,Child child){
        Intent intent=new Intent(context, BookListActivity.class);
        intent.putExtra(EXTRA_ACTION, ACTION_CHILD);
        intent.putExtra(EXTRA_OBJECT,child);
        context.startActivity(intent);    
    }
    public static void launch(Context context,Group group){
        Intent intent=new Intent(context, BookListActivity.class);
        intent.putExtra(EXTRA_ACTION, ACTION_GROUP);
        intent.putExtra(EXTRA_OBJECT,group);
        context.startActivity(intent);    
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.booklist_layout);
        mHeadLayoutHelper = new HeadLayoutHelper(findViewById(R.id.headLayout), this);
        // After recreation the saved bundle replaces the intent. It holds the same action and
        // object that onSaveInstanceState wrote.
        if(savedInstanceState!=null){
            parserBundle(savedInstanceState);
        }else{
            parserBundle(getIntent().getExtras());
        }
        this.setupViews();
        tipsHandler=new TipsHandler();
        tipsHandler.showTips((TextSwitcher)this.findViewById(R.id.tipSwitcher), LearnApp.getLearnApp().getProverb().getProverbs(), ConfigHelper.TIPS_SWITCHER_TIME);
        AdViewHelper.initAd(this);
    }

    private void parserBundle(Bundle bundle){
        // A missing action key reads as 0, which equals ACTION_GROUP.
        int action=bundle.getInt(EXTRA_ACTION);
        if(action==ACTION_CHILD){
            mChild=(Child) bundle.getSerializable(EXTRA_OBJECT);
            mHeadLayoutHelper.setTitle(mChild.smallName);
        }else if(action==ACTION_GROUP){
            mGroup=(Group) bundle.getSerializable(EXTRA_OBJECT);
            mHeadLayoutHelper.setTitle(mGroup.largeName);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.d(DetailActivity.class, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // This runs on the same bundle onCreate already parsed, so it only assigns the same object
        // and title again.
        this.parserBundle(savedInstanceState);
        
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d(DetailActivity.class, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if(mChild!=null){
            outState.putInt(EXTRA_ACTION, ACTION_CHILD);
            outState.putSerializable(EXTRA_OBJECT, mChild);
        }
        // If both fields were set, the group entries would overwrite the child ones, because they
        // are written second under the same keys.
        if(mGroup!=null){
            outState.putInt(EXTRA_ACTION, ACTION_GROUP);
            outState.putSerializable(EXTRA_OBJECT, mGroup);
        }
    }

    private void setupViews() {
        mListView=(ListView)this.findViewById(R.id.list);
        mLoadingPage=new LoadingPage(findViewById(R.id.loadingView)) {
            
            @Override
            public void onRefresh() {
                // Reloads the first page with the same size of 20 that the initial load in
                // setupViews uses.
                mPageListHelper.loadPage(0, 20);
                
            }

            @Override
            public void onOpenSetActivity() {
            }
        };
        
        mPageListHelper=new PageListHelper(mListView, View.inflate(this, R.layout.listview_footer_loading_bar, null)) {
            
            @Override
            public String onLoadStart(int page, int pageSize) {
                mLoadingPage.showLoading();
                StringBuilder sb=new StringBuilder();
                if(mChild!=null){
                    sb.append("http://api.books.example/json/english/english_list.jsp?");
                    sb.append("type=0");
                    sb.append("&cateId=");
                    sb.append(mChild.smallId);
                    sb.append("&p=");
                    // The helper's page is zero-based but the server's p is one-based. For
                    // example, page 2 with size 20 gives "&p=3&size=20".
                    sb.append(page+1);
                    sb.append("&size=");
                    sb.append(pageSize);
                }else if(mGroup!=null){
                    sb.append("http://api.books.example/json/english/english_list.jsp?");
                    sb.append("type=1");
                    sb.append("&cateId=");
                    sb.append(mGroup.largeId);
                    sb.append("&p=");
                    sb.append(page+1);
                    sb.append("&size=");
                    sb.append(pageSize);
                }
                // With neither category set, the URL is an empty string.
                return sb.toString();
            }
            
            @Override
            public boolean onLoadCompleted(int page, int pageSize, String url,String json, boolean success) {
                // The loading view is switched to its failure state on every completion, before
                // the result is checked.
                mLoadingPage.showLoadFail();
                if(success&&!TextUtils.isEmpty(json)){
                    LogUtil.i(json);
                    try{
                        JSONArray array=new JSONArray(json);
                        // A short page, such as 13 entries when 20 were asked for, marks the end
                        // of the data.
                        if(array.length()!=pageSize)
                            this.setNoMoreData();
                        // Adds inside the loop do not refresh the list one by one. Each exit path
                        // calls notifyDataSetChanged once, which also turns ArrayAdapter's
                        // notify-on-change back on.
                        mAdapter.setNotifyOnChange(false);
                        for(int index=0;index<array.length();index++){
                            Book book=Book.create(array.getJSONObject(index));
                            // A null entry ends the page as a failure. Books already added in this
                            // loop stay in the adapter and are shown.
                            if(book==null){
                                mAdapter.notifyDataSetChanged();
                                return false;
                            }
                            mAdapter.add(book);
                        }
                        mAdapter.notifyDataSetChanged();
                        return true;
                    }catch(JSONException ex){
                        // Malformed JSON returns false, but books added before the bad entry stay
                        // and are shown.
                        ex.printStackTrace();
                        mAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        };
        
        // The adapter must exist before loadPage runs, because onLoadCompleted adds to mAdapter.
        mAdapter=new BookAdapter(this,mListView);
        // mPageListHelper was given this same ListView, and its callbacks use mAdapter.
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mLoadingPage.getEmptyView());
        mListView.setOnItemClickListener(this);
        // Starts the first page, requesting p=1 with size 20.
        mPageListHelper.loadPage(0,20);
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index,long id) {
        Book book=mAdapter.getItem(index);
        // The position maps straight to an adapter item, since the book rows are the list's first
        // entries.
        DetailActivity.launch(this, book.getId());
    }
}
