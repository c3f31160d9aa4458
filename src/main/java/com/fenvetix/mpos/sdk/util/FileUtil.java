package com.fenvetix.mpos.sdk.util;

import com.fenvetix.mpos.sdk.connect.HttpClientFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class FileUtil {

	/** Downloads url into the cache (or temp) directory; the local path, or null on failure. */
	public static String downFile(String url, String fileName) {
		if (url == null) {
			return null;
		}
		try {
			HttpResponse response = HttpClientFactory.getHttpClient().execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consume(entity);
				return null;
			}
			File dir = CommonUtil.context != null ? CommonUtil.context.getCacheDir()
					: new File(System.getProperty("java.io.tmpdir"));
			File file = new File(dir, fileName);
			FileOutputStream out = new FileOutputStream(file);
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
