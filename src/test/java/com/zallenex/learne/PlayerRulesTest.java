/*
 * Pins two pure rules used by the player: detecting the charset of a lesson text file and
 * formatting seconds as mm:ss. Helper.getCharset takes a path, so every charset case first writes
 * its bytes to a temporary file.
 */
package com.zallenex.learne;

import static org.junit.Assert.assertEquals;

import com.zallenex.learne.api.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PlayerRulesTest extends AppTestCase {

	private File file(byte[] bytes) throws IOException {
		File file = File.createTempFile("rule", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/**
	 * Takes ints so that bytes above 127 can be written as 0xFF and the like, then narrows each
	 * one to a byte.
	 */
	private String charset(int... codes) throws IOException {
		byte[] bytes = new byte[codes.length];
		for (int i = 0; i < codes.length; i++) {
			bytes[i] = (byte) codes[i];
		}
		return Helper.getCharset(file(bytes).getPath());
	}

	private String charset(String text, String encoding) throws IOException {
		return Helper.getCharset(file(text.getBytes(encoding)).getPath());
	}

	@Test
	public void charsetFromBomOrUtf8SequenceElseGbk() throws IOException {
		assertEquals("UTF-16LE", charset(0xFF, 0xFE, 'a', 0));
		assertEquals("UTF-16BE", charset(0xFE, 0xFF, 0, 'a'));
		assertEquals("UTF-8", charset(0xEF, 0xBB, 0xBF, 'a'));
		// A two-byte sequence is passed over; the three-byte one decides.
		assertEquals("UTF-8", charset("é 中文", "UTF-8"));
		assertEquals("GBK", charset("中文", "GBK"));
		// Plain ASCII has no BOM and no multibyte sequence, so it falls back to GBK, as does an
		// empty file.
		assertEquals("GBK", charset("plain", "UTF-8"));
		assertEquals("GBK", charset());
	}

	@Test
	public void timeFormatIsMinutesAndSeconds() {
		assertEquals("00:00", PlayActivity.timeFormat(0));
		assertEquals("02:05", PlayActivity.timeFormat(125));
		// 3700 s is 61 minutes and 40 seconds; minutes are never folded into hours.
		assertEquals("61:40", PlayActivity.timeFormat(3700));
	}
}
