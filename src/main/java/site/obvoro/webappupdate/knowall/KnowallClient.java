/*
 * Ships log entries to the knowall ingest endpoint without blocking callers. log puts a record on
 * a bounded in-memory queue. A single daemon thread, started in the constructor, takes records one
 * at a time and POSTs each as JSON. The outcome of each send is mirrored into the shared state
 * store as the last knowall error, which is cleared on the next success. A failed record is not
 * retried; it is lost once its error is recorded.
 */
package site.obvoro.webappupdate.knowall;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.ConfigService;
import site.obvoro.webappupdate.state.StateStore;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * dis-knowall 日志上报客户端。
 *
 * 契约：POST {knowallUrl}/api/v1/logs/ingest，Header: token。
 * 未配置 knowall 即不上报。
 *
 * 日志在后台线程异步发送；发送异常只记入 state，不外传。
 */
@Component
public class KnowallClient {

    private static final Logger log = LoggerFactory.getLogger(KnowallClient.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final ConfigService configService;
    private final StateStore stateStore;
    /**
     * 5 s to connect; each request separately allows 10 s for the whole exchange.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /** 待发日志队列（上限 1000，满则丢新条并计数）。 */
    private final BlockingQueue<LogRecord> queue = new LinkedBlockingQueue<>(1000);
    /**
     * One thread, so records are posted strictly in the order they were queued. It is a daemon, so
     * it does not keep the JVM alive at shutdown.
     */
    private final ExecutorService sender =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "knowall-sender");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Counts records refused because the queue was full; it only ever increases.
     */
    private final AtomicLong dropped = new AtomicLong();

    KnowallClient(ConfigService configService, StateStore stateStore) {
        this.configService = configService;
        this.stateStore = stateStore;
        // The loop starts as soon as the bean is built and runs until its thread is interrupted.
        sender.submit(this::sendLoop);
    }

    private record LogRecord(String level, String origin, String message, String type,
                             Map<String, Object> source) {
    }

    /**
     * 入队一条日志。未配置 knowall 即静默忽略；队列满则丢新条计数。
     */
    public void log(String level, String origin, String message, String type, Map<String, Object> source) {
        // The configured check happens at enqueue time. The URL and token are read again at send
        // time in post.
        if (!configService.isKnowallConfigured()) {
            return;
        }
        // offer returns false at once when 1000 records are waiting, so callers never block; the
        // new record is discarded and counted.
        if (!queue.offer(new LogRecord(level, origin, message, type, source))) {
            dropped.incrementAndGet();
        }
    }

    /** 被丢弃的日志条数。 */
    public long droppedCount() {
        return dropped.get();
    }

    private void sendLoop() {
        while (true) {
            LogRecord record;
            try {
                // Blocks until a record arrives. Interruption restores the flag and ends the loop,
                // which is its only exit.
                record = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            try {
                post(record);
                // State is written only when there is an error to clear, so a run of successful
                // sends does not save state on every record.
                if (stateStore.get().getLastKnowallError() != null) {
                    stateStore.get().setLastKnowallError(null);
                    stateStore.save();
                }
            } catch (Exception e) {
                // Falls back to the exception class name so the stored value is never null,
                // because null is what marks no error.
                stateStore.get().setLastKnowallError(
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                stateStore.save();
            }
        }
    }

    private void post(LogRecord record) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("origin", record.origin());
        body.put("message", record.message());
        body.put("level", record.level());
        // Blank type and empty source are left out, so the minimal body is origin, message, level
        // and machine.
        if (record.type() != null && !record.type().isBlank()) {
            body.put("type", record.type());
        }
        body.put("machine", hostName());
        if (record.source() != null && !record.source().isEmpty()) {
            body.put("source", record.source());
        }
        String json = MAPPER.writeValueAsString(body);
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create(configService.knowallUrl().replaceAll("/+$", "") + "/api/v1/logs/ingest"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("token", configService.knowallToken())
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status is raised with its body, so sendLoop stores that text as the last
        // error.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("knowall HTTP " + response.statusCode() + "：" + response.body());
        }
    }

    /** 本机名：环境变量 HOSTNAME 优先，其次系统属性 hostname，缺省 webapp-update。 */
    static String hostName() {
        // HOSTNAME wins when non-blank, then the hostname system property; only when both are
        // blank does it use webapp-update.
        String env = System.getenv("HOSTNAME");
        if (env != null && !env.isBlank()) {
            return env;
        }
        String name = System.getProperty("hostname");
        return (name == null || name.isBlank()) ? "webapp-update" : name;
    }
}
