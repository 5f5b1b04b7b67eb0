/*
 * Builds a multipart/form-data body by hand under one fixed boundary and sends it through
 * AuthStringRequest with the given method. getBody writes every param as a form field, then the
 * picture file's bytes when there is a picture, then the closing delimiter.
 */
package co.brivovik.jamo.util;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A multipart/form-data request: each param as a form field and the picture, when given, as a
 * file part. It answers a String and signs in like AuthStringRequest.
 */
public class MultipartRequest extends AuthStringRequest {
	private static final String BOUNDARY = "----jamoFormBoundary7MA4YWxkTrZu0gW";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File mPicture;
	private final Map<String, String> mParams;

	public MultipartRequest(String url, File picture, int method, Response.Listener<String> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		// Null params go to the parent because the fields are written into the body here.
		super(method, url, listener, errorListener, null);
		mPicture = picture;
		mParams = params;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			if (mParams != null) {
				for (Map.Entry<String, String> param : mParams.entrySet()) {
					// Each field is a boundary line, a Content-Disposition header naming it, a
					// blank line, the value and a CRLF.
					body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
							+ "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes(UTF8));
				}
			}
			if (mPicture != null) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\""
						+ mPicture.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
				FileInputStream in = new FileInputStream(mPicture);
				byte[] buffer = new byte[8192];
				// The file is copied in 8 KB chunks until read returns -1.
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					body.write(buffer, 0, n);
				}
				in.close();
				body.write("\r\n".getBytes(UTF8));
			}
			// The final boundary ends with "--", which closes the multipart body.
			body.write(("--" + BOUNDARY + "--\r\n").getBytes(UTF8));
		} catch (IOException e) {
			// A read failure is rethrown unchecked with the picture's path, so no partial body is
			// ever returned.
			throw new IllegalStateException("Cannot read " + mPicture, e);
		}
		return body.toByteArray();
	}
}
