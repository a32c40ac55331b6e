/*
 * Validates a file path before it is used: fileCheck rejects parent-directory segments and NUL
 * characters both before and after URL-decoding, then requires the path to end with an allowed
 * suffix. Callers may pass their own suffix list, and a null or empty list falls back to
 * FILE_TYPE_LIST, which the static block fills by calling getAllFileType once at class load.
 * Failures surface as RuntimeException, while a null path or one with no dot passes without error.
 */
package com.zalmevel.framework.configcenter.sdk.inner.util;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecurityUtil {
    /**
     * Shared default suffix list that fileCheck matches case-insensitively; it is public and
     * mutable, so entries added anywhere in the program change the default for every caller.
     */
    public static final List<String> FILE_TYPE_LIST = new CopyOnWriteArrayList<>();

    static {
        getAllFileType();
    }

    /**
     * 文件安全校验，使用默认的文件类型
     *
     * @param absoluteFilePath
     */
    public static void fileCheck(String absoluteFilePath) {
        fileCheck(absoluteFilePath, FILE_TYPE_LIST);
    }

    /**
     * Appends the default suffixes; each call adds them again, which leaves matching unchanged
     * because the first match returns.
     */
    public static void getAllFileType() {
        FILE_TYPE_LIST.add(".jpg");
        FILE_TYPE_LIST.add(".ico");
        FILE_TYPE_LIST.add(".png");
        FILE_TYPE_LIST.add(".gif");
        FILE_TYPE_LIST.add(".tif");
        FILE_TYPE_LIST.add(".bmp");
        FILE_TYPE_LIST.add(".dwg");
        FILE_TYPE_LIST.add(".rtf");
        FILE_TYPE_LIST.add(".psd");
        FILE_TYPE_LIST.add(".eml");
        FILE_TYPE_LIST.add(".doc");
        FILE_TYPE_LIST.add(".vsd");
        FILE_TYPE_LIST.add(".mdb");
        FILE_TYPE_LIST.add(".ps");
        FILE_TYPE_LIST.add(".pdf");
        FILE_TYPE_LIST.add(".rmvb");
        FILE_TYPE_LIST.add(".flv");
        FILE_TYPE_LIST.add(".mp4");
        FILE_TYPE_LIST.add(".mp3");
        FILE_TYPE_LIST.add(".swf");
        FILE_TYPE_LIST.add(".mpg");
        FILE_TYPE_LIST.add(".wmv");
        FILE_TYPE_LIST.add(".wav");
        FILE_TYPE_LIST.add(".avi");
        FILE_TYPE_LIST.add(".mid");
        FILE_TYPE_LIST.add(".zip");
        FILE_TYPE_LIST.add(".rar");
        FILE_TYPE_LIST.add(".ini");
        FILE_TYPE_LIST.add(".mf");
        FILE_TYPE_LIST.add(".xml");
        FILE_TYPE_LIST.add(".sql");
        FILE_TYPE_LIST.add(".gz");
        FILE_TYPE_LIST.add(".properties");
        FILE_TYPE_LIST.add(".docx");
        FILE_TYPE_LIST.add(".wps");
        FILE_TYPE_LIST.add(".mov");
        FILE_TYPE_LIST.add(".wpd");
        FILE_TYPE_LIST.add(".dbx");
        FILE_TYPE_LIST.add(".pst");
        FILE_TYPE_LIST.add(".qdf");
        FILE_TYPE_LIST.add(".pwl");
        FILE_TYPE_LIST.add(".ram");
        FILE_TYPE_LIST.add(".rm");
        FILE_TYPE_LIST.add(".csv");
        FILE_TYPE_LIST.add(".txt");
        FILE_TYPE_LIST.add(".license");
        FILE_TYPE_LIST.add(".ppt");
        FILE_TYPE_LIST.add(".pptx");
        FILE_TYPE_LIST.add(".pps");
        FILE_TYPE_LIST.add(".db");
        FILE_TYPE_LIST.add(".xls");
        FILE_TYPE_LIST.add(".xlsx");
        FILE_TYPE_LIST.add(".pdf");
        FILE_TYPE_LIST.add(".jpeg");
        FILE_TYPE_LIST.add(".js");
        FILE_TYPE_LIST.add(".css");
    }

    /**
     * 文件安全校验
     *
     * @param absoluteFilePath
     */
    public static void fileCheck(String absoluteFilePath, List<String> allowFileTypes) {
        //如果fileTypes没有传，或者传值是空的，使用默认的
        if (allowFileTypes == null || allowFileTypes.isEmpty()) {
            allowFileTypes = FILE_TYPE_LIST;
        }

        if (absoluteFilePath == null) {
            // 路径为NULL不处理
            return;
        }

        // This first check runs on the raw text, so encoded forms such as %2e%2e%2f get through it
        // and are caught by the second check after decoding.
        if (absoluteFilePath.indexOf("../") == -1 && absoluteFilePath.indexOf("\0") == -1 && absoluteFilePath.indexOf("..\\") == -1) {
            if (allowFileTypes == null || allowFileTypes.size() == 0) {
                allowFileTypes = FILE_TYPE_LIST;
            }

            if (absoluteFilePath.indexOf("%") != -1) {
                try {
                    // If decoding throws, for example on a % followed by non-hex characters, the
                    // undecoded path continues; decoding also turns + into a space.
                    absoluteFilePath = URLDecoder.decode(absoluteFilePath, "UTF-8");
                } catch (Exception e) {
                }
            }

            // After decoding, a NUL is tolerated only as the last character, as from %00 at the
            // very end; any earlier NUL throws.
            if (absoluteFilePath.indexOf("\0") != -1 && absoluteFilePath.indexOf("\0") != absoluteFilePath.length() - 1) {
                throw new RuntimeException("fileCheck failed ! file path is invalid! [contains \\\0]");
            }

            // Strips every remaining % and cuts the text at the trailing NUL, so a path ending in
            // .txt%00 is checked as ending in .txt.
            absoluteFilePath = absoluteFilePath.replace("%", "").replaceAll("\0.*$", "");

            if (absoluteFilePath.indexOf("../") != -1 || absoluteFilePath.indexOf("..\\") != -1) {
                throw new RuntimeException("fileCheck failed ! file path is invalid! [contains .. or \\\0]");
            }

            // Any dot anywhere in the path counts, so /a.b/file must still end in an allowed
            // suffix, while /a/file returns at once.
            if (absoluteFilePath.indexOf(".") == -1) {
                return;
            }

            if (absoluteFilePath != null && allowFileTypes != null) {
                for (int i = 0; i < allowFileTypes.size(); i++) {
                    // Matching is plain endsWith in lower case, so /x/Photo.PNG matches .png and
                    // archive.tar.gz matches .gz.
                    if (absoluteFilePath.toLowerCase().endsWith(allowFileTypes.get(i).toLowerCase())) {
                        return;
                    }
                }
                throw new RuntimeException("fileCheck failed ! file extend name is invalid!");
            } else {
                throw new RuntimeException("fileCheck failed ! file extend name is invalid! allowFileTypes is empty!");
            }
        } else {
            throw new RuntimeException("fileCheck failed ! file path is invalid! [contains .. or \\\0]");
        }
    }

}
