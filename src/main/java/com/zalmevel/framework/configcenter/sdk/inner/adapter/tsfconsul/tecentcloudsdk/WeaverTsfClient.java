/*
 * Tencent Cloud TSF client built from a single endpoint string. That string is turned into an HTTP
 * profile signed with TC3-HMAC-SHA256 and no region.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.tsfconsul.tecentcloudsdk;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.tsf.v20180326.TsfClient;

import org.apache.commons.lang3.StringUtils;

/**
 * TSF云API客户端，访问配置的接入地址（tsf_endpoint）：形如 host[:port]，或带协议 http://host:port、https://host，
 * 不带协议时使用https
 */
public class WeaverTsfClient extends TsfClient {

    public WeaverTsfClient(Credential credential, String endpoint) {
        super(credential, null, buildProfile(endpoint));
    }

    private static ClientProfile buildProfile(String endpoint) {
        HttpProfile httpProfile = new HttpProfile();
        if (endpoint.startsWith(HttpProfile.REQ_HTTP)) {
            httpProfile.setProtocol(HttpProfile.REQ_HTTP);
        }
        httpProfile.setEndpoint(StringUtils.removeEnd(endpoint.replaceFirst("^https?://", ""), "/"));
        return new ClientProfile(ClientProfile.SIGN_TC3_256, httpProfile);
    }
}
