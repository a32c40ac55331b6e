/*
 * Loads a properties file from a path, returning null when nothing exists there.
 */
package com.zalmevel.framework.util;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import lombok.SneakyThrows;

public class WeaverEnvFileUtil {

	/**
	 * Lets the IOException from reading escape undeclared.
	 */
	@SneakyThrows
	public static Properties getPropertiesByFile(String filePath) {
		File file = new File(filePath);

		if (!file.exists()) {
			return null;
		}

		Properties weaverEnvProp = new Properties();
		try (FileReader fr = new FileReader(file);) {
			weaverEnvProp.load(fr);
		}

		return weaverEnvProp;

	}
}
