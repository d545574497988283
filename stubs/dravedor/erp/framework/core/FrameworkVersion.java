// Stand-in for the maker's dravedor.erp.framework.core.FrameworkVersion (version of the running framework).
package dravedor.erp.framework.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FrameworkVersion {
	private static final FrameworkVersion instance = new FrameworkVersion();

	public static FrameworkVersion getInstance() {
		return instance;
	}

	/** The line version=X of the classpath resource dravedor/erp/version.txt; 1.0.0 without it. */
	public String getVersion() {
		try (InputStream in = FrameworkVersion.class.getResourceAsStream("/dravedor/erp/version.txt")) {
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line; (line = reader.readLine()) != null;) {
					String[] keyValue = line.trim().split("=");
					if (keyValue.length == 2 && keyValue[0].equals("version")) {
						return keyValue[1];
					}
				}
			}
		} catch (IOException e) {
			// falls back below
		}
		return "1.0.0";
	}
}
