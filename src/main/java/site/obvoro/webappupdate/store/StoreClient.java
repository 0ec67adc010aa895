/*
 * Calls the store's agent endpoints as JSON POST requests, all sent through one private post
 * helper. The helper joins the configured store URL with the path, adds the product token as a
 * bearer header and decodes the reply into the caller's type. The public methods only build
 * ordered request bodies for registration, fetching the deploy manifest with the agent's machine
 * facts, reporting events and mode changes, and heartbeats. Failures split in two:
 * StoreUnavailableException for connection errors, interrupts and 5xx, and IllegalStateException
 * for other non-2xx replies.
 */
package site.obvoro.webappupdate.store;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.ConfigService;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * store 客户端：POST {storeUrl}/api/agent/*，Authorization: Bearer 产品令牌，JSON 收发。
 * 连不上、超时或 5xx 抛 StoreUnavailableException；其他非 2xx 带状态码与响应体失败。
 */
@Component
public class StoreClient {

    /**
     * Unknown fields in store replies are ignored, so extra response fields don't break decoding.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

    private final ConfigService configService;
    /**
     * One shared client with a 10-second connect timeout; each request also carries its own
     * 30-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    StoreClient(ConfigService configService) {
        this.configService = configService;
    }

    /** 拉取清单时上报的机器事实 */
    public record AgentFacts(String hostName, String hostIp, String machineId, String version, String buildTime,
                             Instant startedAt) {
    }

    /** store 不可达（连接失败、超时、5xx） */
    public static class StoreUnavailableException extends RuntimeException {
        public StoreUnavailableException(String message) {
            super(message);
        }
    }

    public StoreDtos.HostRegister register(String hostName, String hostIp, String os, String machineId) {
        // Map.of rejects null values, so all four arguments must be non-null here, unlike the
        // LinkedHashMap bodies below.
        return post("/api/agent/register", Map.of("hostName", hostName, "hostIp", hostIp, "os", os,
                "machineId", machineId), StoreDtos.HostRegister.class);
    }

    public StoreDtos.DeployManifest fetchDeploy(String hostCode, AgentFacts facts) {
        // LinkedHashMap keeps the keys in insertion order in the JSON and, unlike Map.of, accepts
        // null values.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hostCode", hostCode);
        body.put("hostName", facts.hostName());
        body.put("hostIp", facts.hostIp());
        body.put("machineId", facts.machineId());
        body.put("version", facts.version());
        body.put("buildTime", facts.buildTime());
        body.put("startedAt", facts.startedAt());
        return post("/api/agent/deploy", body, StoreDtos.DeployManifest.class);
    }

    public void reportEvent(String hostCode, String eventType, String app, String detail) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hostCode", hostCode);
        body.put("eventType", eventType);
        body.put("app", app);
        body.put("detail", detail);
        // The reply is decoded into a Map and dropped; only the error handling matters to the
        // caller.
        post("/api/agent/event", body, Map.class);
    }

    public void reportMode(String hostCode, String mode) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hostCode", hostCode);
        body.put("mode", mode);
        post("/api/agent/mode", body, Map.class);
    }

    public void heartbeat(String product, String app, String version, int build, String hostName, String hostIp,
                          String os) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("product", product);
        body.put("app", app);
        body.put("version", version);
        body.put("build", build);
        body.put("hostName", hostName);
        body.put("hostIp", hostIp);
        body.put("os", os);
        post("/api/agent/heartbeat", body, Map.class);
    }

    private <T> T post(String path, Map<String, ?> body, Class<T> type) {
        // Trailing slashes are trimmed so that a store URL ending in one or more slashes doesn't
        // produce a double slash before the path.
        String url = configService.storeUrl().replaceAll("/+$", "") + path;
        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + configService.productToken().trim())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                    .build();
            // Timeouts surface from send as HttpTimeoutException, a subclass of IOException, so
            // they also become StoreUnavailableException.
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new StoreUnavailableException("store 连接失败：" + url + "（" + e + "）");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StoreUnavailableException("store 请求被中断：" + url);
        }
        // 5xx counts as the store being unavailable, while any other status outside 200-299,
        // including 3xx and 4xx, fails with IllegalStateException, so callers can tell the two
        // apart.
        if (response.statusCode() >= 500) {
            throw new StoreUnavailableException("store HTTP " + response.statusCode() + "：" + response.body());
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("store HTTP " + response.statusCode() + "：" + response.body());
        }
        // Jackson 3's readValue throws unchecked exceptions, so a malformed body propagates as a
        // runtime error rather than as StoreUnavailableException.
        return MAPPER.readValue(response.body(), type);
    }
}
