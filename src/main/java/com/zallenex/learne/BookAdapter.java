/*
 * Binds Book items into reused list rows that show a title, a level line and a cover, and loads
 * missing covers in the background. getView shows a cached bitmap when the image manager has one.
 * Otherwise it shows a loading drawable, tags the cover ImageView with the image URI and asks the
 * manager to load it, passing this adapter as the callback. onImageLoaded then searches the
 * ListView given to the constructor for a view still tagged with that URI, so a row since reused
 * for another image no longer matches.
 */
package com.zallenex.learne;

import android.akimi.ImageManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallenex.learne.data.Book;

public class BookAdapter extends ArrayAdapter<Book> implements ImageManager.ImageDownloaderCallback {
    /**
     * List searched by onImageLoaded for the cover tagged with a finished URI. It has to be the
     * list this adapter serves, or no cover is ever found.
     */
    ListView listView;

    public BookAdapter(Context context, ListView listView) {
        // Resource id 0 is passed because getView inflates list_item itself, so ArrayAdapter's own
        // view creation is never used.
        super(context, 0);
        this.listView=listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = View.inflate(getContext(), R.layout.list_item, null);
        }
        Book item = getItem(position);
        
        ImageView cover=(ImageView) convertView.findViewById(R.id.cover);
        
        TextView title=(TextView) convertView.findViewById(R.id.title);
        TextView level=(TextView) convertView.findViewById(R.id.level);
        
        title.setText(item.getName());
        level.setText("难度:"+item.getLevel());
        
        // Rows are recycled, so both views have their visibility reset, and the cover its tag, before
        // this item's case decides what to show.
        cover.setVisibility(View.VISIBLE);
        cover.setTag(null);
        TextView bookName =(TextView)convertView.findViewById(R.id.bookName);
        bookName.setVisibility(View.INVISIBLE);
        
        // The no-image setting wins over everything else, so no download starts while it is on.
        if(LearnApp.getLearnApp().getConfigHelper().isNoImage()){
            cover.setVisibility(View.GONE);
        }else if(!TextUtils.isEmpty(item.getImage())){
            Bitmap img = LearnApp.getImageManager().getBitmap(item.getImage());
            if (img == null) {
                cover.setImageResource(R.drawable.loading);
                cover.setTag(item.getImage());
                // The flag 0 comes back as onImageLoaded's flag argument, which that method
                // ignores.
                LearnApp.getImageManager().loadImage(item.getImage(), 0, this);
            }else{
                cover.setImageBitmap(img);
            }
        }else{
            bookName.setVisibility(View.VISIBLE);
            bookName.setText(item.getName());
            cover.setImageResource(R.drawable.noimage_bg);
        }
        
        return convertView;
    }

    @Override
    public void onImageLoaded(Bitmap bmp, String uri, int flag) {
        // The result is dropped when no row carries the URI any more, for example after the row
        // scrolled off and was rebound to a different image.
        ImageView imageView=(ImageView) listView.findViewWithTag(uri);
        if(imageView!=null){
            if(bmp!=null){
                imageView.setImageBitmap(bmp);
            }else{
                // On failure the loading drawable set in getView stays on the cover.
                LogUtil.w("failed:"+uri);
            }
            
        }
    }
}
