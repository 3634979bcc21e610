// Stand-in for the ad SDK's file and network utilities.
package android.akimi;

import android.content.Context;

import com.zallenex.learne.api.util.Helper;
import com.zallenex.learne.api.util.WSError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Tools {
	/** The MD5 of the string's UTF-8 bytes, 32 lower-case hex digits. */
	public static String getMD5Str(String str) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** True only when the whole file was saved as dir/name. */
	public static boolean downloadFile(Context context, String url, File dir, String name) {
		try {
			return Helper.downloadFile(context, url, dir, name);
		} catch (WSError e) {
			return false;
		}
	}

	public static String toString(InputStream inputStream) {
		return Helper.toString(inputStream);
	}

	/** The response's entity, or null on an error or a status outside 2xx. */
	public static HttpEntity connectToURL(Context context, String url) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			return response.getStatusLine().getStatusCode() / 100 == 2 ? response.getEntity() : null;
		} catch (IOException e) {
			Logger.e(Tools.class, e.getMessage());
			return null;
		}
	}
}
