/*
 * Constants naming the metadata properties files and a directory template under the user's home
 * directory.
 */
package com.zalmevel.framework.common.metadata.dubbo;

public interface MetadataDubboConstant {

    /**
     * The %s must be filled with String.format before use, and the home directory is read once,
     * when the interface is first initialized.
     */
    String WEAVER_METADATA_DUBBO_PATH_PREFIX = System.getProperty("user.home") + "/weaver/config/%s/";

    String WEAVER_METADATA_DUBBO_PROVIDER = "weaver-metadata-dubbo-provider.properties";

    String METADATA_DUBBOS = "dubbos";

    String WEAVER_METADATA_DUBBO_PROVIDER_SIMPLE = "weaver-metadata-dubbo-provider-simple.properties";

    String WEAVER_METADATA_DUBBO_PROVIDER_FULL = "weaver-metadata-dubbo-provider-full.properties";

    String WEAVER_METADATA_DUBBO_CONSUMER = "weaver-metadata-dubbo-consumer.properties";
}
