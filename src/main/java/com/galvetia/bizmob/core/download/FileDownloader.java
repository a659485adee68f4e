/*
 * Downloads one uri_list entry to a local file. download resolves the target from target_path_type
 * (default "download") and target_path. execute then sends a GET, first making a relative uri
 * absolute with the configured base URL. The response goes to a handler that streams the body to
 * disk. A status other than 200 drains the body and throws, so callers see each failed item as an
 * exception.
 */
package com.galvetia.bizmob.core.download;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.http.HttpClientHolder;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * uri_list 의 항목 하나(uri, target_path, target_path_type, overwrite)를 받아 파일로 저장한다.
 */
public class FileDownloader extends DownloadFileBase implements HttpRequestExecutor {

	/**
	 * message 의 uri 를 GET 으로 요청한다. "http" 로 시작하지 않는 uri 는 서버 주소 뒤에 붙인다.
	 */
	@Override
	public HttpResponse execute(JSONObject message, ResponseHandler callBack, boolean isCheckSession) throws Exception {
		String uri = message.getString("uri");
		// A uri such as "/files/a.pdf" becomes the base URL plus "/files/a.pdf"; anything starting
		// with "http", including https, is used as it is.
		if (!uri.startsWith("http")) {
			uri = AppConfig.buildBaseUrl() + uri;
		}
		AppLogger.info("FileDownloader", this + " download : " + uri);

		HttpResponse response = HttpClientHolder.getClient().execute(new HttpGet(uri));
		callBack.handleResponse(response);
		return response;
	}

	/**
	 * 받은 파일을 반환한다. 200 이 아니면 HttpResponseException.
	 */
	public File download(JSONObject item) throws Exception {
		String path = FileUtil.resolvePath(item.optString("target_path_type", "download"), item.getString("target_path"));
		// overwrite defaults to true when the item leaves it out.
		final File target = targetFile(path, item.optBoolean("overwrite", true));

		execute(item, new ResponseHandler<File>() {
			@Override
			public File handleResponse(HttpResponse response) throws IOException {
				int status = response.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK) {
					// Consuming the entity before throwing releases the unread response body.
					EntityUtils.consume(response.getEntity());
					throw new HttpResponseException(status, "Http Error " + status);
				}
				// Parent folders are created so a nested target_path works; the copy then runs in
				// 8 KB chunks until read returns -1.
				target.getParentFile().mkdirs();
				InputStream in = response.getEntity().getContent();
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
					in.close();
				}
				return target;
			}
		}, false);

		// The handler's return value is not used; target is the same File the handler wrote to.
		return target;
	}
}
