/*
 * Reads proverb strings from two GBK-encoded raw resources into an in-memory list. Call
 * loadProverb after construction; getProverbs returns that same list, which each load appends to
 * without clearing. Reading of each resource stops at its first empty line.
 */
package com.zallenex.learne.proverb;

import android.content.Context;
import android.text.TextUtils;

import com.zallenex.learne.LogUtil;
import com.zallenex.learne.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Proverb {
	
	Context mContext;
	public ArrayList<String> mProverbs;
	
	public Proverb(Context context) {
		mContext = context;
		mProverbs = new ArrayList<String>();
	}
	
	public void loadProverb() {
		LogUtil.d("loadProverb++");
		BufferedReader bfReader = null;
		BufferedReader bfReader2 = null;
	    try { 
	    	// proverb1 holds each proverb split over two consecutive lines
	    	InputStreamReader isr = new InputStreamReader(mContext.getResources().openRawResource(R.raw.proverb1),"GBK");
	        bfReader = new BufferedReader(isr); 
	        String line; 
	        // start is true when the next line begins a new proverb; the two trimmed halves are
	        // joined directly, so "A " and " B" give "AB".
	        boolean start = true;
	        String content = "";
	        while((line = bfReader.readLine()) != null) { 
	        	// An empty line in either position stops parsing, and a first half with no second
	        	// line is never added.
	        	if (start) {
	        		if (TextUtils.isEmpty(line)) {
	        			break;
	        		} else {
	        			content += line.trim();
	        		}
	        		start = false;
	        	} else {
	        		if (TextUtils.isEmpty(line)) {
	        			break;
	        		} else {
	        			content += line.trim();
	        			mProverbs.add(content);
	        		}
	        		start = true;
	        		content = "";
	        	}
	        }
	        
	        // proverb2 holds one proverb per line
	        InputStreamReader isr2 = new InputStreamReader(mContext.getResources().openRawResource(R.raw.proverb2),"GBK");
	        bfReader2 = new BufferedReader(isr2);  
	        while((line = bfReader2.readLine()) != null) { 
	        	if (TextUtils.isEmpty(line)) {
	        		break;
	        	} else {
	        		mProverbs.add(line.trim());
	        	}
	        }
	        
	    } catch (IOException e) { 
	        // A read failure skips the rest, keeping proverbs already added.
	        e.printStackTrace(); 
	    } finally {
	    	// Each reader is closed in its own try, so a failed close still lets the other close.
	    	if (bfReader != null) {
	    		try {
					bfReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if (bfReader2 != null) {
	    		try {
					bfReader2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    LogUtil.d("loadProverb--");
	}
	
	public ArrayList<String> getProverbs() {
		return mProverbs;
	}

}
