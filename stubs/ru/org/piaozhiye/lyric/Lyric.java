// Stand-in for the piaozhiye lyric library: parses an LRC file into timed sentences.
package ru.org.piaozhiye.lyric;

import com.zallenex.learne.api.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lyric {

	/**
	 * One line of text and the time it starts, in milliseconds.
	 */
	public static class Sentence implements Comparable<Sentence> {
		public long fromTime;
		public String content;

		public Sentence(long fromTime, String content) {
			this.fromTime = fromTime;
			this.content = content;
		}

		@Override
		public int compareTo(Sentence another) {
			return Long.compare(fromTime, another.fromTime);
		}
	}

	private static final Pattern STAMP = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");

	/** The sentences sorted by time; empty without a file. */
	public List<Sentence> list = new ArrayList<Sentence>();

	/**
	 * A line may carry several [mm:ss.xx] stamps, one sentence each; tags such as [ti:...] are
	 * skipped. The charset (UTF-8 or GBK) is detected from the file.
	 */
	public Lyric(String name, File file) {
		if (file == null || !file.exists()) {
			return;
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file),
					Helper.getCharset(file.getPath())));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.replace("\uFEFF", "");
				String content = STAMP.matcher(line).replaceAll("").trim();
				Matcher m = STAMP.matcher(line);
				while (m.find()) {
					list.add(new Sentence(Integer.parseInt(m.group(1)) * 60000L
							+ Math.round(Double.parseDouble(m.group(2)) * 1000), content));
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Collections.sort(list);
	}
}
