/*
 * Reports this host's current port list for one app to an external nginx-config service over HTTP.
 * apply and heartbeat send the same JSON body of hostCode, address, app and ports and differ only
 * in the endpoint path. When nginx is disabled in properties or the service is not configured in
 * ConfigService, both return without sending, so callers such as AppDeployer carry on as if the
 * update went through. A reply outside 2xx is thrown as IllegalStateException.
 */
package site.obvoro.webappupdate.deploy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.ConfigService;
import site.obvoro.webappupdate.config.WebappUpdateProperties;

import tools.jackson.databind.json.JsonMapper;

/**
 * 网络级 nginx：把本机某应用的当前端口表交给 nginx-config 服务（按主机码 + 上游地址区分本机）。
 * 未启用或未配置 nginx-config 时什么都不发；发送失败抛异常。
 */
@Component
public class NginxManager {

    private final ConfigService configService;
    private final WebappUpdateProperties properties;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    NginxManager(ConfigService configService, WebappUpdateProperties properties) {
        this.configService = configService;
        this.properties = properties;
    }

    /** 端口成员变更：立即更新 upstream */
    public void apply(String app, List<Integer> ports) throws Exception {
        send("/api/upstream/apply", app, ports);
    }

    /** 定时心跳：上报当前端口表 */
    public void heartbeat(String app, List<Integer> ports) throws Exception {
        send("/api/upstream/heartbeat", app, ports);
    }

    private void send(String path, String app, List<Integer> ports) throws Exception {
        if (!properties.isNginxEnabled() || !configService.isNginxConfigConfigured()) {
            return;
        }
        // LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hostCode", configService.hostCode());
        body.put("address", configService.upstreamAddress());
        body.put("app", app);
        body.put("ports", ports);
        // Trailing slashes are stripped from the base URL, so a base ending in "/" does not
        // produce a double slash before the path; the token is trimmed.
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create(configService.nginxConfigUrl().replaceAll("/+$", "") + path))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + configService.nginxConfigToken().trim())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JsonMapper.builder().build().writeValueAsString(body)))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200–299 fails, redirects included, and the response body goes into
        // the message.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("nginx-config HTTP " + response.statusCode() + "：" + response.body());
        }
    }
}
