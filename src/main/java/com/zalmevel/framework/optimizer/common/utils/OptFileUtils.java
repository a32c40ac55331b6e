/*
 * Builds paths of the form /_opt_/<dir>/<fileName> and uses them in two ways: readLines opens them
 * as classpath resources, and writeLines resolves them under the on-disk directory of the
 * classpath root, creating the file if needed. Both time their work with a StopWatch and log
 * through OptLog.
 */
package com.zalmevel.framework.optimizer.common.utils;

import com.zalmevel.framework.optimizer.common.log.OptLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.StopWatch;

/**
 * 文件操作的工具类
 */
public class OptFileUtils {

    /** 根目录 */
    private static final String ROOT = "_opt_";

    public static final String CONFIG = "config";

    public static final String DICT = "dict";

    public static final String CACHE = "cache";


    public static String getFilePath(String dir, String fileName){
        // Example: getFilePath(DICT, "words.txt") gives /_opt_/dict/words.txt; the leading slash
        // makes Class resource lookups absolute.
        return "/" + ROOT + "/" + dir + "/" + fileName;
    }

    public static String getConfigFilePath(String fileName) {
        return getFilePath(CONFIG, fileName);
    }

    public static String getDictFilePath(String fileName){
        return getFilePath(DICT, fileName);
    }

    public static String getCacheFilePath(String fileName){
        return getFilePath(CACHE, fileName);
    }

    private static File createFileIfNotExist(String dir, String fileName) {
        File f;
        try {
            // Expects the classpath root to resolve to a directory on disk, then appends the
            // resource path to that directory.
            f = new File(new File(OptFileUtils.class.getResource("/").toURI()).getPath() + getFilePath(dir, fileName));
        } catch (URISyntaxException e) {
            throw new RuntimeException(getFilePath(dir, fileName) + " create fail.", e);
        }
        if (f.exists()) {
            return f;
        }
        // Creates missing parent directories; its result is ignored, and a failure then surfaces
        // as an IOException from createNewFile.
        f.getParentFile().mkdirs();
        try {
            f.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(f.getAbsolutePath() + " create fail." ,e);
        }
        return f;
    }

    /**
     * Replaces the file's content with the lines joined by newlines and no trailing newline, so
     * [a, b] writes a, a newline, then b; PrintWriter uses the platform default charset.
     */
    public static void writeLines(Collection<String> lines, String dir, String fileName) {
        StopWatch sw = new StopWatch();
        File f = createFileIfNotExist(dir, fileName);

        OptLog.startLog(OptFileUtils.class, sw,  "writeLines: to " + f.getAbsolutePath() + "(" + lines.size() + ")");
        PrintWriter writer = null;

        try {
            writer = new PrintWriter(f);
            writer.write(lines.stream().collect(Collectors.joining("\n")));
        } catch (FileNotFoundException e) {
            // A failure to open the file is logged and swallowed, so the stop log below still
            // runs.
            OptLog.log(OptFileUtils.class,"writeLines: not found the file:" + f.getAbsolutePath());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        OptLog.stopLog(OptFileUtils.class, sw,  "writeLines: to " + f.getAbsolutePath() + "(" + lines.size() + ")");
    }

    public static List<String> readLines(String dir, String fileName) {
        String filePath = getFilePath(dir, fileName);
        StopWatch sw = new StopWatch();
        OptLog.startLog(OptFileUtils.class, sw,  "readLines: read file " + filePath);
        List<String> lines = new ArrayList<>();
        InputStream is = OptFileUtils.class.getResourceAsStream(filePath);
        // A missing resource returns an empty list before any stop log, so callers cannot tell it
        // apart from an empty file.
        if (is == null) {
            OptLog.log(OptFileUtils.class, "No found " + filePath);
            return lines;
        }
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        while (true) {
            try {
                if((line = reader.readLine()) == null){
                    break;
                }
                lines.add(line);
            } catch (IOException e) {
                OptLog.log(OptFileUtils.class, "getLines: read file " + filePath + " fail:" + e.getMessage());
                break;
            }
        }
        try {
            reader.close();
        } catch (IOException e) {
            OptLog.log(OptFileUtils.class, "getLines: close file " + filePath + " fail:" + e.getMessage());
        }
        OptLog.stopLog(OptFileUtils.class, sw,  "readLines: read file " + filePath + "(" + lines.size() + ")");

        return lines;
    }
}
