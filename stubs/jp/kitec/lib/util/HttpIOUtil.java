// Stand-in for the outside library's HTTP body helpers. With magic, MAGIC and one byte
// (1: compressed, 0: plain) go before the data.
package jp.kitec.lib.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpIOUtil {
	public static final byte[] MAGIC = { 'N', 'H', 'Z' };

	/** the request body, null when empty */
	public static byte[] receiveBytes(HttpServletRequest request) {
		try {
			byte[] data = request.getInputStream().readAllBytes();
			return data.length == 0 ? null : data;
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static void sendBytes(HttpServletResponse response, byte[] data) {
		sendBytes(response, data, false, false);
	}

	public static void sendBytes(HttpServletResponse response, byte[] data, boolean compress, boolean magic) {
		if (data == null) {
			return;
		}
		try {
			response.setContentType("application/octet-stream");
			OutputStream out = response.getOutputStream();
			if (magic) {
				out.write(MAGIC);
				out.write(compress ? 1 : 0);
			}
			out.write(data);
			out.flush();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
