/*
 * Performs HTTP GETs with Apache HttpClient and turns responses into strings or files. doGet first
 * requires some connected network. It then either calls the URL directly or, on a mobile access
 * point that isCmwap matches, sends it through a fixed proxy with a relative path, using 10-second
 * timeouts either way and wrapping failures in WSError. doGetString and downloadFile build on
 * doGet: the first returns body text or null, and the second streams the body to a .tmp file and
 * copies it over the target with moveTo. getCharset guesses a file's encoding from a byte-order
 * mark or a UTF-8 byte scan.
 */
package com.zallenex.learne.api.util;

import android.akimi.Logger;
import android.akimi.Tools;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zallenex.learne.LogUtil;
import com.zallenex.learne.media.BaseApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Helper {
	
	/**
	 * Keeps the client alongside its response so callers can still read the entity after doGet
	 * returns; only doGet fills these package-visible fields.
	 */
	public static class HttpResult{
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;
	}
	
	private Helper(){}
	
	/**
	 * Returns true as soon as any network the manager lists is CONNECTED, not just the active one;
	 * a missing manager or list gives false.
	 */
	public static boolean isNetworkAvailable(Context con) {
		ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			LogUtil.w("couldn't get connectivity manager");
			
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						LogUtil.d("network is available");
						return true;
					}
				}
			}
		}
		LogUtil.w("network is not available");
		return false;
	}
	
	/**
	 * True only for an active non-Wi-Fi network whose extra info exactly equals one of the three
	 * names (case-sensitive); no active network gives false.
	 */
	public static boolean isCmwap(Context context) {
		boolean flag = false;
		ConnectivityManager localConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
		if ((localNetworkInfo != null) && (localNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
			String mNetworkInfo = localNetworkInfo.getExtraInfo();
			LogUtil.i("net type:" + mNetworkInfo);
			if ((mNetworkInfo != null)
					&& (mNetworkInfo.equals("cmwap") || mNetworkInfo.equals("3gwap") || mNetworkInfo
							.equals("uniwap"))) {
				flag = true;
			}
		}
		return flag;
	}
	
	public static HttpResult doGet(String url) throws WSError{
		if (!Helper.isNetworkAvailable(BaseApplication.getInstance())) {
			throw new WSError("net work is not available");
		}
		HttpResult httpResult = new HttpResult();
		// Only spaces are escaped, e.g. "a b" becomes "a%20b"; other invalid characters make
		// HttpGet throw, which becomes a WSError below.
		url = url.replaceAll(" ", "%20");
		if (!isCmwap(BaseApplication.getInstance())) {
			try {
				HttpGet httpGet = new HttpGet(url);
				HttpParams httpParameters = new BasicHttpParams();
				// Values are in milliseconds: 10 * 1000 allows 10 seconds to connect and 10
				// seconds without data while reading.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
				httpResult.httpClient = new DefaultHttpClient(httpParameters);
				httpResult.httpResponse = httpResult.httpClient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				throw new WSError(e.getMessage());
			}

		} else {
			try {
				// cmwap等接入点需要经由运营商代理访问
				URL httpUrl = new URL(url);
				HttpHost proxy = new HttpHost("10.0.0.172",
						80, "http");
				// getPort() gives -1 when the URL names no port, which HttpHost takes as the
				// scheme's default port.
				HttpHost target = new HttpHost(httpUrl.getHost(),
						httpUrl.getPort(), "http");
				url = url.replaceFirst("http://" + httpUrl.getHost(), "");
				HttpGet httpGet = new HttpGet(url);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
				httpResult.httpClient = new DefaultHttpClient(httpParameters);
				// Makes the client connect to the proxy and send the request for target through
				// it.
				httpResult.httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				httpResult.httpResponse = httpResult.httpClient.execute(target, httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				throw new WSError(e.getMessage());
			}

		}	
		return httpResult;
	}
	/**
	 * 
	 * @param url
	 * @return 响应内容，状态码不在200到399之间时返回null
	 * @throws WSError
	 */
	public static String doGetString(String url) throws WSError{
		HttpResult httpResult = doGet(url);
		// doGet either throws or returns both fields set, so this only guards against a missing
		// response.
		if (httpResult != null && httpResult.httpResponse != null) {
			int statCode = httpResult.httpResponse.getStatusLine().getStatusCode();
			// 3xx codes count as success here too; anything outside 200–399, such as 404, falls
			// through to return null.
			if (statCode >= 200 && statCode < 400) {
				HttpEntity httpEntity = httpResult.httpResponse.getEntity();
				if(httpEntity == null){
					throw new WSError("httpEntity is null");
				}
				try {
					// Decodes with the platform default charset and drops line breaks, as
					// toString(InputStream) does.
					return toString(httpEntity.getContent());
				}catch (IOException e) {
					e.printStackTrace();
					throw new WSError(e.getMessage());
				}
			}
		}
		return null;
	}

	public static boolean downloadFile(Context context, String url,File dir,String fileName) throws WSError{
		// Spaces are escaped here already, so doGet's own replacement finds none.
		url = url.replace(" ", "%20");
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpResult httpResult = Helper.doGet(url);
			int statCode = httpResult.httpResponse.getStatusLine().getStatusCode();
			// Unlike doGetString, an unwanted status returns false rather than null or an
			// exception.
			if (statCode >= 400 || statCode < 200) {
				return false;
			}
			HttpEntity httpEntity = httpResult.httpResponse.getEntity();
			if (httpEntity == null) {
				return false;
			}

			// getContentLength is negative when the server sends no length, and 0 means an empty
			// body; both end as false.
			long len = httpEntity.getContentLength();
			if (len <= 0) {
				return false;
			}
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The body goes to fileName.tmp first, so the target file is only overwritten once the
			// whole body has been read.
			fos = new FileOutputStream(new File(dir, fileName+".tmp"));
			is = httpEntity.getContent();
			byte[] b = new byte[1024];
			int len2 = -1;
			while ((len2 = is.read(b)) != -1) {
				fos.write(b, 0, len2);
			}
			fos.flush();

			// moveTo's result becomes this method's result; on success it has already deleted the
			// temp file.
			return moveTo(new File(dir, fileName), new File(dir, fileName+".tmp"));

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(Tools.class, e.getMessage());
		}finally{
			// Runs on every path, so the temp file does not outlive the call; after a successful
			// moveTo, delete just finds nothing.
			File tempFile = new File(dir, fileName+".tmp");
			tempFile.delete();
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e2) {
				;
			}
		}
		return false;
	}

	/**
	 * Copies the bytes, then deletes the source, returning false on any I/O error; synchronized on
	 * Helper.class, so moves run one at a time.
	 */
	public static synchronized boolean moveTo(File toFile, File fromFile) {
		try {
			FileInputStream is = new FileInputStream(fromFile);
			FileOutputStream fos = new FileOutputStream(toFile);

			int readed = -1;
			byte[] buffer = new byte[1024];

			while ((readed = is.read(buffer)) != -1) {
				fos.write(buffer, 0, readed);
			}

			fos.flush();
			fos.close();
			is.close();
			fromFile.delete();

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Returns null for a null stream or a read error; otherwise lines are joined without
	 * separators, e.g. "a\nb" gives "ab".
	 */
	public static String toString(InputStream inputStream) {
		String instr = null;
		if (inputStream != null) {
			StringBuffer buffer = new StringBuffer();

			try {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(inputStream));

				String line;
				while ((line = in.readLine()) != null) {
					buffer.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return instr;
			}

			instr = buffer.toString();
		}
		return instr;
	}
	
	/**
	 * Like the overload above but decodes with charsetName; an unsupported name throws
	 * UnsupportedEncodingException, an IOException, so it also yields null.
	 */
	public static String toString(InputStream inputStream, String charsetName) {
		String instr = null;

		if (inputStream != null) {
			StringBuffer buffer = new StringBuffer();

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream, charsetName));
				String line;
				while ((line = in.readLine()) != null) {
					buffer.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return instr;
			}

			instr = buffer.toString();
		}

		return instr;
	}
	
	/**
	 * GBK is the default and also the result when reading fails, since exceptions are only
	 * printed.
	 */
	public static String getCharset(String m_strFilePath) {
		String m_strCharsetName="GBK";
		 File file =new File(m_strFilePath);
	        byte[] first3Bytes=new byte[3];
	        try {
	            boolean checked = false;
	            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
	            // Marks the start so reset can rewind after the three-byte BOM check and the scan
	            // can begin from byte 0.
	            bis.mark(128);
	            int i = bis.read(first3Bytes, 0, 3);
	            LogUtil.i("read:"+i+" "+Arrays.toString(first3Bytes));
	            if (i == -1) {
	            	m_strCharsetName="GBK";
	            }
	            if (first3Bytes[0]==(byte)0xFF && first3Bytes[1] ==(byte)0xFE) {
	                m_strCharsetName = "UTF-16LE";
	                checked = true;
	            } else if (first3Bytes[0]==(byte)0xFE && first3Bytes[1]==(byte)0xFF) {
	                m_strCharsetName = "UTF-16BE";
	                checked = true;
	            } else if (first3Bytes[0]==(byte)0xEF && first3Bytes[1]==(byte)0xBB && first3Bytes[2]==(byte)0xBF) {
	                m_strCharsetName = "UTF-8";
	                checked = true;
	            }
	            bis.reset();
	            // Without a BOM, scans from the start: bytes below 0x80 are skipped, while a byte
	            // of F0 or above or a stray 80–BF byte stops the scan, keeping GBK.
	            if (!checked) {
	                while ((i = bis.read()) != -1) {
	                    if (i >= 0xF0)
	                        break;
	                    if (0x80 <= i && i <= 0xBF)
	                        break;
	                    // A two-byte lead in C0–DF must be followed by one 80–BF byte to keep
	                    // scanning; such pairs alone never select UTF-8, so a file of ASCII plus
	                    // two-byte sequences stays GBK.
	                    if (0xC0 <= i && i <= 0xDF) {

	                        i = bis.read();
	                        if (0x80 <= i && i <= 0xBF)
	                            continue;
	                        else
	                            break;
	                    } else if (0xE0 <= i && i <= 0xEF) {
	                        // A lead in E0–EF followed by two 80–BF bytes decides UTF-8 and ends
	                        // the scan, e.g. E4 B8 AD; E4 41 stops with GBK.
	                        i = bis.read();
	                        if (0x80 <= i && i <= 0xBF) {
	                            i = bis.read();
	                            if (0x80 <= i && i <= 0xBF) {
	                                m_strCharsetName = "UTF-8";
	                            }
	                            break;
	                        } else {
	                            break;
	                        }
	                    }
	                }

	            }
	            bis.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return m_strCharsetName;
	}
}
