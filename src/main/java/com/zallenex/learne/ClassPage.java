/*
 * Shows a two-level category browser. Large groups come from one list request, and the children of
 * a group are fetched only when that group is expanded. ClassAdapter keeps two lists kept in step
 * by position: group.get(i) goes with child.get(i). A type-1 group opens BookListActivity on
 * click. A type-0 group starts with one placeholder child whose smallId goes from UNLOAD_ID to
 * LOADING_ID on expand, and is then replaced by the loaded children. A click on a real child opens
 * BookListActivity for that child.
 */
package com.zallenex.learne;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallenex.learne.api.util.ApiTask;
import com.zallenex.learne.data.Child;
import com.zallenex.learne.data.Group;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ClassPage extends Page implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener{
    ExpandableListView mExpandableListView;
    ClassAdapter mAdapter;
    LoadingPage mLoadingPage;

    public ClassPage(Activity activity) {
        super(activity, View.inflate(activity, R.layout.classpage_layout, null));
        mExpandableListView=(ExpandableListView) mBaseView.findViewById(R.id.expandableListView1);
        mExpandableListView.setGroupIndicator(null);
        
        // A refresh calls load again, which appends the parsed groups to the adapter lists.
        mLoadingPage=new LoadingPage(this.findViewById(R.id.loadingView)) {
            
            @Override
            public void onRefresh() {
                ClassPage.this.load();
            }
            
            @Override
            public void onOpenSetActivity() {
            }
        };
        mAdapter=new ClassAdapter(activity);
        mExpandableListView.setAdapter(mAdapter);
        mExpandableListView.setEmptyView(mLoadingPage.getEmptyView());
        mExpandableListView.setOnGroupClickListener(this);
        mExpandableListView.setOnGroupExpandListener(this);
        mExpandableListView.setOnChildClickListener(this);
        this.load();
    }
    
    public void load(){
        // Shows the loading state on start, then parses a JSON array of groups into the adapter.
        new ApiTask("http://api.books.example/json/english/large_list.jsp"){
            @Override
            public void onApiStart(String url) {
                mLoadingPage.showLoading();
                LogUtil.i(url);
            }

            @Override
            public boolean onApiCompleted(String url, String json, boolean success) {
                // The failure state is set first on every completion, whatever the result.
                mLoadingPage.showLoadFail();
                if(success&&!TextUtils.isEmpty(json)){
                    LogUtil.i(json);
                    try{
                        JSONArray array=new JSONArray(json);
                        for(int index=0;index<array.length();index++){
                           Group group=Group.create(array.getJSONObject(index));
                           // A null group stops parsing and returns false. Groups already added
                           // stay in both lists.
                           if(group==null)
                               return false;
                           // The group and its child list are appended together, so index i lines
                           // up in both lists. Type-1 groups get an empty child list.
                           mAdapter.group.add(group);
                           List<Child> children=new ArrayList<Child>();
                           // groups of type 0 get a placeholder child until their children are loaded
                           if(group.type==0){
                                Child child=new Child();
                                child.smallId=Child.UNLOAD_ID;
                                children.add(child);
                           }
                           mAdapter.child.add(children);
                        }
                        mAdapter.notifyDataSetChanged();
                        return true;
                    }catch(JSONException ex){
                        ex.printStackTrace();
                    }
                }
                return false;
            }
        }.execute();
    }
    public void loadChild(final int index,final int largeId){
        // The group's id goes into the query; largeId 7 gives "small_list.jsp?largeId=7". The
        // index is the group position captured now and used again when the reply arrives.
        new ApiTask("http://api.books.example/json/english/small_list.jsp?largeId=" + largeId){
            @Override
            public void onApiStart(String url) {
                LogUtil.i(url);
            }

            @Override
            public boolean onApiCompleted(String url, String json, boolean success) {
                if(success&&!TextUtils.isEmpty(json)){
                    LogUtil.i(json);
                    try{
                        JSONArray array=new JSONArray(json);
                        for(int idx=0;idx<array.length();idx++){
                           Child child=Child.create(array.getJSONObject(idx));
                           if(child==null)
                               return false;
                           // Loaded children go after the placeholder, which stays at position 0
                           // until the removal below. For example, a placeholder plus 3 loaded
                           // children makes 4, and removing position 0 leaves 3.
                           List<Child> children=mAdapter.child.get(index);
                           children.add(child);
                        }
                        // An empty array still removes the placeholder and leaves the group with
                        // no children, so later expands return early.
                        mAdapter.child.get(index).remove(0);
                        mAdapter.notifyDataSetChanged();
                        return true;
                    }catch(JSONException ex){
                        ex.printStackTrace();
                    }
                }
                // remove(0) runs only on success, so index 0 here is still the placeholder.
                // Children appended before the failure are dropped, and setting it back to UNLOAD_ID
                // lets the next expand request again.
                mAdapter.child.get(index).subList(1, mAdapter.child.get(index).size()).clear();
                mAdapter.child.get(index).get(0).smallId=Child.UNLOAD_ID;
                return false;
            }
        }.execute();
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view,int index, long id) {
        Group group=(Group) mAdapter.getGroup(index);
        // Returning true consumes the click, so a type-1 group never expands and only opens the
        // book list.
        if(group.type==1){
            BookListActivity.launch(mActivity,group);
            return true;
        }else
            return false;
    }

    @Override
    public void onGroupExpand(int index) {
        final Group group=(Group) mAdapter.getGroup(index);
        // For type-0 groups, child 0 is the placeholder until loading succeeds; an empty reply
        // leaves no child at all. Type-1 groups never expand, because onGroupClick consumes their
        // click.
        if(mAdapter.getChildrenCount(index)==0)
            return;
        final Child child=(Child) mAdapter.getChild(index, 0);
        // UNLOAD_ID marks a placeholder not yet requested, LOADING_ID one whose request is running
        if(child.smallId==Child.UNLOAD_ID){
            // Marking the placeholder before the request makes repeated expands during the request
            // skip this branch. Only the failure path sets it back to UNLOAD_ID.
            child.smallId=Child.LOADING_ID;
            loadChild(index,group.largeId);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView,View view, int index, int index2, long id) {
        Child child=(Child) mAdapter.getChild(index, index2);
        // Clicks on the placeholder are not handled and open nothing.
        if(child.smallId==Child.LOADING_ID||child.smallId==Child.UNLOAD_ID)
            return false;
        BookListActivity.launch(mActivity,child);
        return true;
    }
    
    /**
     * Holds the groups and their child lists as two lists in step by position. ClassPage writes to
     * these lists directly and then calls notifyDataSetChanged.
     */
    class ClassAdapter extends BaseExpandableListAdapter {
        ExpandableListView expandableListView;
        List<Group> group;
        List<List<Child>> child;
        Context context;

        public ClassAdapter(Context context) {
            super();
            this.context = context;
            this.group=new ArrayList<Group>();
            this.child=new ArrayList<List<Child>>();
        }

        @Override
        public int getGroupCount() {
            return group.size();
        }

        @Override
        public int getChildrenCount(int index) {
            // Returns 0 for a group position that has no child list yet.
            return index>=child.size()?0:child.get(index).size();
        }

        @Override
        public Object getGroup(int index) {
            return group.get(index);
        }

        @Override
        public Object getChild(int index, int index2) {
            return child.get(index).get(index2);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // All ids are 0, and hasStableIds returns false to match.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int index, boolean isExpanded, View convertView,ViewGroup parent) {
            if(convertView==null){
                convertView=View.inflate(context, R.layout.group_item_layout, null);
            }
            this.updateGroupView(index, isExpanded, convertView);
            return convertView;
        }

        @Override
        public View getChildView(int index, int index2, boolean isLastChild,View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView=View.inflate(context, R.layout.child_item, null);
            }
            this.updateChildView(index, index2, isLastChild, convertView);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int index1, int index2) {
            return true;
        }
        
        protected void updateGroupView(int index,boolean expanded,View view){
            Group subject=(Group) this.getGroup(index);
            ImageView ivDot=(ImageView) view.findViewById(R.id.dot);
            // The dot and the status icon both follow the expanded flag the list passes in.
            ivDot.setImageResource(expanded?R.drawable.dot_on:R.drawable.dot_off);
            TextView tvName=(TextView) view.findViewById(R.id.largeName);
            tvName.setText(subject.largeName);
            ImageView status=(ImageView) view.findViewById(R.id.status);
            status.setImageResource(expanded?R.drawable.expend_close:R.drawable.expend_open);
        }
        protected void updateChildView(int index,int index2,boolean expanded,View view){
            Child subject=(Child) this.getChild(index, index2);
            TextView tvName=(TextView) view.findViewById(R.id.smallName);
            // Any negative smallId is treated as a placeholder, which covers both UNLOAD_ID and
            // LOADING_ID.
            if(subject.smallId<0){
                tvName.setText("正在为您加载分类...");
            }else{
                tvName.setText(subject.smallName);
            }
        }
    }
    
}
