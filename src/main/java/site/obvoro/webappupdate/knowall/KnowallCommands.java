/*
 * Asks knowall how many commands are pending for an application and returns only the count;
 * nothing is executed. The request filters by app code with exec type 0 and exec status 0. Every
 * failure, from network to HTTP status to JSON parsing, becomes -1 after a warning, so callers can
 * tell a failed query from zero pending.
 */
package site.obvoro.webappupdate.knowall;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.ConfigService;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * dis-knowall 指令查询只读集成。
 *
 * 调 POST {knowallUrl}/api/command/pendingDetails，{exec_app_, exec_type_,
 * exec_status_} 取待执行指令个数。
 *
 * 任何异常只返回 -1 + 日志，绝不外传。不执行指令，只计数。
 */
@Component
public class KnowallCommands {

    private static final Logger log = LoggerFactory.getLogger(KnowallCommands.class);

    private final ConfigService configService;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    KnowallCommands(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * 查询待执行指令个数（exec_app_=appCode，exec_type_=0，exec_status_=0）。
     *
     * @return ≥0 为记录数（未配置或 result 非 true 时为 0）；-1 表示查询失败。
     */
    public int pendingCount(String appCode) {
        // Unconfigured returns 0, which callers cannot distinguish from having no pending
        // commands.
        if (!configService.isKnowallConfigured()) {
            return 0;
        }
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("exec_app_", appCode);
            body.put("exec_type_", 0);
            body.put("exec_status_", 0);
            // A new mapper is built for this call and another for reading the reply.
            HttpRequest request = HttpRequest.newBuilder(URI.create(
                            configService.knowallUrl().replaceAll("/+$", "")
                                    + "/api/command/pendingDetails"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("token", configService.knowallToken())
                    .POST(HttpRequest.BodyPublishers.ofString(
                            JsonMapper.builder().build().writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-2xx status is thrown into the catch below, which turns it into -1.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IllegalStateException("HTTP " + response.statusCode());
            }
            JsonNode json = JsonMapper.builder().build().readTree(response.body());
            // A missing result field or any value other than true yields 0, not -1.
            if (!json.path("result").asBoolean(false)) {
                return 0;
            }
            // items 为待执行指令明细；个数即待执行条数
            List<JsonNode> items = json.path("items").valueStream().toList();
            return items.size();
        } catch (Exception e) {
            // The message states the caller proceeds as if there were no commands; the returned
            // value is still -1.
            log.warn("knowall 指令查询失败（按无指令继续）：{}", e.getMessage());
            return -1;
        }
    }
}
