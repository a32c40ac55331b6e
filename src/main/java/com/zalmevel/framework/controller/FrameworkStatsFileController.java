/*
 * Offers views of files: listing and reading files under a root two directories above the
 * classpath root, and listing or showing configuration files. Config files come from getDataIdMap.
 * It reads config-center data ids from a static field of the environment post-processor, or scans
 * local .properties files when that field is null. Each entry is marked local or remote. Local
 * content is read from disk and remote content is fetched from the config center by data id. The
 * plain file endpoints check requested paths with isInsideRoot, which compares canonical paths
 * against the root.
 */
package com.zalmevel.framework.controller;

import com.zalmevel.framework.abstraction.TableRowData;
import com.zalmevel.framework.common.abstraction.configcenter.adapter.ConfigCenterDataIds;
import com.zalmevel.framework.configcenter.ConfigCenterAdapterEnvironmentPostProcessor;
import com.zalmevel.framework.configcenter.sdk.client.ConfigCenterClient;
import com.zalmevel.framework.configcenter.sdk.client.models.GetConfigRequest;
import com.zalmevel.framework.util.FieldValueUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrameworkStatsFileController extends AbstractFrameworkController {

    private static final Logger log = LoggerFactory.getLogger(FrameworkStatsFileController.class);

    @Resource
    private Environment env;

    /**
     * Resolved once per instance from the context class loader's root resource. It must be
     * declared before rootPath, which reads it during field initialization.
     */
    private String configFileRoot = toFilePath(Thread.currentThread().getContextClassLoader().getResource(""));

    /**
     * Two levels above the classpath root: a root of /app/target/classes/ gives /app.
     */
    private String rootPath = new File(configFileRoot).getParentFile().getParentFile().getAbsolutePath();

    /**
     * FileUtils.toFile returns null for URLs that are not file URLs, and then the URL's path
     * string is used as it is. The file branch adds a trailing separator.
     */
    private static String toFilePath(URL url) {
        File file = FileUtils.toFile(url);
        return file == null ? url.getPath() : file.getPath() + File.separator;
    }


    @Override
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        // Display strings listing the query forms; the handler methods carry the real mappings.
        paths.add("/stats/file/list?dir=");
        paths.add("/stats/file/content?filePath=");
        paths.add("/stats/file/configfilelist");
        paths.add("/stats/file/configfilecontent?filePath=");
        return paths;
    }

    @GetMapping("/stats/file/list")
    protected List<TableRowData> list(HttpServletResponse response,
                                      @RequestParam(value = "dir", required = false) String dir) {
        try {
            List<TableRowData> trdList = new ArrayList<>();
            TableRowData trd = new TableRowData();
            trd.setTitle("File List");
            trd.setBody(new ArrayList<>());
            trdList.add(trd);

            String path = rootPath;
            // dir is relative to rootPath; a blank dir lists the root itself.
            if (StringUtils.isNotBlank(dir)) {
                path = path + File.separator + dir;
            }
            File pathFile = new File(path);
            // A missing path and one that resolves outside the root get the same "not exists"
            // message.
            if (!pathFile.exists() || !isInsideRoot(pathFile)) {
                trd.getBody().add(pathFile.getAbsolutePath() + " not exists!");
                return trdList;
            }
            trd.getBody().add("########################" + path);
            // listFiles returns null when the path is not a directory or cannot be read. An empty
            // array then yields just the header row.
            File[] files = pathFile.listFiles();
            for (File f : files == null ? new File[0] : files) {
                // Each row shows f or d, the last-modified time, the name, and the length File
                // reports.
                trd.getBody().add("[" + (f.isFile() ? "f" : "d") + "] [" + new Date(f.lastModified()) + "] [" + f.getName() + "] [" + f.length() + "]");
            }
            return super.writeWeb(response, trdList);
        } catch (Throwable e) {
            throw e;
        }
    }

    @SneakyThrows
    @GetMapping("/stats/file/content")
    protected List<TableRowData> fileContent(HttpServletResponse response,
                                             @RequestParam(name = "filePath", required = false) String filePath) {
        List<TableRowData> trdList = new ArrayList<>();
        TableRowData trd = new TableRowData();
        trd.setTitle("File Content");
        trd.setBody(new ArrayList<>());
        trdList.add(trd);
        if (StringUtils.isBlank(filePath)) {
            trd.getBody().add("Must input filePath!");
            return trdList;
        }

        String path = rootPath;
        path = path + File.separator + filePath;
        File pathFile = new File(path);
        if (!pathFile.exists() || !isInsideRoot(pathFile)) {
            trd.getBody().add(pathFile.getAbsolutePath() + " not exists!");
            return trdList;
        }
        trd.getBody().add("########################" + path);
        // The whole file becomes one row, decoded as UTF-8. An IOException escapes unchecked
        // through SneakyThrows.
        trd.getBody().add(FileUtils.readFileToString(new File(path), "UTF-8"));
        return super.writeWeb(response, trdList);
    }

    private boolean isInsideRoot(File file) {
        try {
            // Both sides are canonicalized, so ".." segments and symbolic links are resolved
            // before comparing. The separator added to the root stops "/app" from accepting a
            // sibling such as "/app2".
            String root = new File(rootPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.equals(root) || target.startsWith(rootPrefix);
        } catch (IOException e) {
            log.warn("Can not resolve path {}", file, e);
            // A path that cannot be resolved is treated as outside the root.
            return false;
        }
    }

    @GetMapping("/stats/file/configfilelist")
    protected List<TableRowData> configFileList(HttpServletResponse response) {
        try {
            return super.writeWeb(response, getTableRowDataListForConfigFileList());
        } catch (Throwable e) {
            throw e;
        }
    }


    @GetMapping("/stats/file/configfilecontent")
    protected List<TableRowData> configFileContent(HttpServletResponse response,
                                                   @RequestParam(value = "filePath", required = false) String filePath) {
        try {
            return super.writeWeb(response, getTableRowDataListForConfigFileContent(filePath));
        } catch (Throwable e) {
            throw e;
        }
    }

    private List<TableRowData> getTableRowDataListForConfigFileContent(String filePath) {
        try {
            List<TableRowData> trdList = new ArrayList<>();
            TableRowData trd = new TableRowData();
            trd.setTitle("Config File Content");
            trd.setBody(new ArrayList<>());
            trdList.add(trd);

            Map<String, Boolean> dataIdMap = getDataIdMap();
            // A blank filePath dumps every known config file in HashMap order. Otherwise only an
            // exact key of the map is shown.
            if (StringUtils.isBlank(filePath)) {
                dataIdMap.forEach((k, v) -> {
                    buildFilePathContent(trd.getBody(), k, v);
                });
                return trdList;
            }

            if (dataIdMap.containsKey(filePath)) {
                buildFilePathContent(trd.getBody(), filePath, dataIdMap.get(filePath));
                return trdList;
            }
            trd.getBody().add(filePath + " not not exist!");
            return trdList;
        } catch (Throwable e) {
            throw e;
        }
    }

    @SneakyThrows
    private void buildFilePathContent(List<String> content, String filePath, boolean local) {
        // Local entries are labeled with their full path under the classpath root, remote ones
        // with the data id alone.
        content.add("########################" + (local ? configFileRoot + File.separator + filePath : filePath));
        if (local) {
            content.add(FileUtils.readFileToString(new File(configFileRoot + File.separator + filePath), "UTF-8"));
        } else {
            GetConfigRequest request = new GetConfigRequest();
            request.setDataId(filePath);
            // Fetched on each request; only the data id is set on the request.
            content.add(ConfigCenterClient.getConfigByServerAddress(request));
        }
        // Two empty rows separate one file's output from the next.
        content.add("");
        content.add("");
    }

    private List<TableRowData> getTableRowDataListForConfigFileList() {
        List<TableRowData> trdList = new ArrayList<>();
        TableRowData trd = new TableRowData();
        trd.setTitle("Config File List");
        trd.setBody(new ArrayList<>());
        trdList.add(trd);

        // The same map is split into two sections, remote (false) first and then local (true),
        // each in HashMap order.
        Map<String, Boolean> dataIdMap = getDataIdMap();

        trd.getBody().add("########################Config Center File List");
        dataIdMap.forEach((k, v) -> {
            if (!v) {
                trd.getBody().add(k);
            }
        });
        trd.getBody().add("");
        trd.getBody().add("");

        trd.getBody().add("########################Local File List");
        dataIdMap.forEach((k, v) -> {
            if (v) {
                trd.getBody().add(k);
            }
        });
        return trdList;
    }

    // Maps each config file to true when it is local, false when it comes from the config center
    @SneakyThrows
    private Map<String, Boolean> getDataIdMap() {
        Map<String, Boolean> dataIdMap = new HashMap<>();
        // Reads a static field of the post-processor; null selects the local directory scan below.
        ConfigCenterDataIds dataIds = (ConfigCenterDataIds) FieldValueUtils.findFieldValue(ConfigCenterAdapterEnvironmentPostProcessor.class, "configCenterDataIds");
        if (dataIds == null) {
            File rootPathFile = new File(configFileRoot);
            // Top-level .properties files are keyed by name. Under a top-level "weaver" directory,
            // nested .properties files at any depth are keyed by their path with the classpath
            // root removed. For example, /app/classes/weaver/db.properties with root /app/classes/
            // gives "weaver/db.properties".
            for (File f : rootPathFile.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".properties")) {
                    dataIdMap.put(f.getName(), true);
                } else if (f.isDirectory() && f.getName().equals("weaver")) {
                    Collection<File> propFiles = FileUtils.listFiles(f, new String[]{"properties"}, true);
                    if (!CollectionUtils.isEmpty(propFiles)) {
                        propFiles.forEach(it -> {
                            dataIdMap.put(it.getAbsolutePath().replace(configFileRoot, ""), true);
                        });
                    }
                }
            }
        } else {
            dataIds.getConfigCenterDataIdList().forEach(it -> {
                dataIdMap.put(it.getDataId(), false);
            });

            String springApplicationName = env.getProperty("spring.application.name");
            // The application-named file is listed as remote. One more entry is added for each of
            // weaver.env and spring.profiles.active that is set: name "orders" with profile "dev"
            // gives "orders-dev.properties". Equal values collapse into one key.
            dataIdMap.put(springApplicationName + ".properties", false);

            String envValue = env.getProperty("weaver.env");
            if (StringUtils.isNotBlank(envValue)) {
                dataIdMap.put(springApplicationName + "-" + envValue + ".properties", false);
            }
            envValue = env.getProperty("spring.profiles.active");
            if (StringUtils.isNotBlank(envValue)) {
                dataIdMap.put(springApplicationName + "-" + envValue + ".properties", false);
            }

        }

        // Added in both branches as local, replacing any remote entry with the same name.
        dataIdMap.put("application.properties", true);
        return dataIdMap;
    }

}
