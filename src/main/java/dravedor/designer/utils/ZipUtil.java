/*
 * Compresses text to GZIP bytes after encoding it as UTF-8, and wraps any I/O failure in an
 * ERPException; null text throws a NullPointerException from getBytes.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩工具
 */
public final class ZipUtil {
	/**
	 * 将文本以UTF-8编码后进行GZIP压缩
	 */
	public static byte[] compress(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException("压缩文本错误", e);
		}
		// The buffer is read only after the try block has closed the GZIP stream, because closing
		// writes the GZIP trailer; reading earlier would give incomplete bytes.
		return bytes.toByteArray();
	}
}
