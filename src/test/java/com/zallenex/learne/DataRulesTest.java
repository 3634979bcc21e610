/*
 * Checks Book.create's JSON rules and LearnApp's hex helpers, without starting any activity.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zallenex.learne.data.Book;

import java.math.BigInteger;

import org.json.JSONObject;
import org.junit.Test;

public class DataRulesTest extends AppTestCase {

	@Test
	public void bookNeedsEveryKey() throws Exception {
		// All eight keys are present, so parsing succeeds. Removing the single key memo makes
		// create return null, and so does text that is not JSON.
		JSONObject json = new JSONObject("{id:1,name:'a',largeName:'b',smallName:'',count:2,grade:'入门',picture:'',memo:'m'}");
		assertEquals("入门", Book.create(json).getLevel());
		json.remove("memo");
		assertNull(Book.create(json));
		assertNull(Book.create("not json"));
	}

	@Test
	public void hexDecodesFileUrls() throws Exception {
		// "0a" decodes to 10; "ff" is 255, which becomes -1 as a signed Java byte.
		assertArrayEquals(new byte[] { 10, -1 }, LearnApp.toByte("0aff"));
		String url = "http://books.example/files/text/课文.txt";
		// Encodes the URL's UTF-8 bytes as unsigned hex, Chinese characters included, and expects
		// fromHex to give back the same string.
		assertEquals(url, LearnApp.fromHex(new BigInteger(1, url.getBytes("UTF-8")).toString(16)));
	}
}
