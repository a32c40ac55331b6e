/*
 * Logs each throttling notice and, when limiting is enabled and recipients are configured, posts a
 * warning to a remote endpoint on the shared LimitUtil executor. Repeats for the same application
 * and URI are suppressed through LimitUtil.noticeUidMap, which holds the time of the last notice
 * for each key. The map is emptied once it holds more than 10000 keys.
 */
package com.zalmevel.framework.limit;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.framework.remote.client.rest.RestClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class LimitCurrentSendNotice {

    private static final Logger LOGGER = LoggerFactory.getLogger("sys.limit.log");
    private static SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private WeaverLimitFilterConfig limitFilterConfig;
    @Autowired
    private RestClient restClient;


    /**
     * Sends an ordinary notice, without the extra slow-limit fields.
     */
    public void sendNotice(String type, String requestUri, String content) {
        sendNotice(type, requestUri, content, false);
    }

    public void sendNotice(String type, String requestUri, String content, boolean isSlowLimit) {
        LOGGER.info("[type:{}],[msg:{}]", type, content);
        // The notice is still logged above even when this check returns early.
        if (!limitFilterConfig.isEnable() || StringUtils.isEmpty(limitFilterConfig.getRecUserStr())) {
            return;
        }

        try {
            String appName = limitFilterConfig.getApplicationName();
            // The suppression key is the application name followed by the URI, for example "order"
            // + "/api/pay" gives "order/api/pay".
            String limitNoticeUid = appName + requestUri;
            Long lastLimitTime = LimitUtil.noticeUidMap.get(limitNoticeUid);
            if (null != lastLimitTime) {
                // 同一接口在通知频率间隔内不重复发送
                if (System.currentTimeMillis() - lastLimitTime <= limitFilterConfig.getMsgFrequency()) {
                    return;
                }
            } else {
                // The first notice for a key records its time before the asynchronous send, so
                // later calls inside the frequency window are suppressed even while the send is
                // still pending.
                LimitUtil.noticeUidMap.put(limitNoticeUid, System.currentTimeMillis());
            }

            // The executor drops tasks once its queue and threads are full, so a notice can be
            // lost without any error reaching the catch below.
            LimitUtil.executor.submit(() -> {
                String finalContent = format0.format(new Date().getTime())
                        .concat(", ip=")
                        .concat(LimitUtil.ip).concat(", ")
                        .concat(content);
                JSONObject param = new JSONObject();
                param.put("recUserStr", limitFilterConfig.getRecUserStr());
                param.put("type", "系统限流告警");
                param.put("name", finalContent);
                // The slow-limit fields are added only for slow limits on URIs that the config
                // does not exclude from warnings.
                if (isSlowLimit && !limitFilterConfig.isNoWarningApi(requestUri)) {
                    param.put("isSlowLimit", true);
                    param.put("ip", LimitUtil.ip);
                    param.put("serverName", limitFilterConfig.getApplicationName());
                    param.put("warnLevel", 2);
                    String message = "ip=" + LimitUtil.ip + " 服务=" + limitFilterConfig.getApplicationName() + " 限流告警";
                    param.put("warnTitle", message);
                    param.put("warnInfo", message);
                }

                String sendNoticeUrl = "/sapi/architecture/mc/sendWarningMessage";
                String res = restClient.postForObject(sendNoticeUrl, param, String.class);
                // The time is refreshed only after the post returns, so the window runs from the
                // last completed send. If the post throws inside the task, the time is not
                // refreshed.
                LimitUtil.noticeUidMap.put(limitNoticeUid, System.currentTimeMillis());
            });
        } catch (Exception e) {
            LOGGER.error("LimitCurrentSendNotice 异步发送短信 error ", e);
        } finally {
            // Clearing the map resets every key's suppression window at once.
            if (LimitUtil.noticeUidMap.size() > 10000) {
                LimitUtil.noticeUidMap.clear();
            }
        }
    }
}
