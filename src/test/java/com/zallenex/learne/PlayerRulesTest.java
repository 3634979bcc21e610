package com.zallenex.learne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallenex.learne.api.util.Helper;
import com.zallenex.learne.media.Playlist;
import com.zallenex.learne.media.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

import ru.org.piaozhiye.lyric.Lyric;

public class PlayerRulesTest extends AppTestCase {

	private File file(byte[] bytes) throws IOException {
		File file = File.createTempFile("rule", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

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
		assertEquals("GBK", charset("plain", "UTF-8"));
		assertEquals("GBK", charset());
	}

	@Test
	public void lyricLinesSortedByTimeInEitherCharset() throws IOException {
		String lrc = "[ti:Title]\n[00:05.00][00:01.50]你好\n[01:02.25]再见\n[00:03.00]Hi\n";
		for (String charset : new String[] { "GBK", "UTF-8" }) {
			Lyric lyric = new Lyric("x", file(lrc.getBytes(charset)));
			assertEquals(4, lyric.list.size());
			long[] times = { 1500, 3000, 5000, 62250 };
			String[] lines = { "你好", "Hi", "你好", "再见" };
			for (int i = 0; i < 4; i++) {
				assertEquals(times[i], lyric.list.get(i).fromTime);
				assertEquals(lines[i], lyric.list.get(i).content);
			}
		}
		assertTrue(new Lyric("x", null).list.isEmpty());
		assertTrue(new Lyric("x", new File("/nonexistent.lrc")).list.isEmpty());
	}

	@Test
	public void playlistStaysWithinItsEnds() {
		Playlist list = new Playlist();
		for (int i = 0; i < 3; i++) {
			list.addTrack(new Track(), null);
		}
		list.select(0);
		assertTrue(list.isFirstTrackOnList());
		list.prev();
		assertTrue(list.isFirstTrackOnList());
		list.next();
		assertFalse(list.isFirstTrackOnList() || list.isLastTrackOnList());
		list.next();
		list.next();
		assertTrue(list.isLastTrackOnList());
	}

	@Test
	public void timeFormatIsMinutesAndSeconds() {
		assertEquals("00:00", PlayActivity.timeFormat(0));
		assertEquals("02:05", PlayActivity.timeFormat(125));
		assertEquals("61:40", PlayActivity.timeFormat(3700));
	}
}
