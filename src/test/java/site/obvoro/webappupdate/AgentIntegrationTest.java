/*
 * Exercises the agent end to end through its HTTP API, its web console and a few beans called
 * directly, with each ordered test building on the state left by the one before. The dynamic
 * properties set tight limits: two kept versions, a watchdog that acts after two failed ticks with
 * no cooldown and at most one restart per hour, and a 1% memory alert threshold so the host alert
 * in test 3 triggers. Assertions read results back from the agent's API and from the store,
 * knowall and nginx-config services on the TestEnv ports.
 */
package site.obvoro.webappupdate;

import static org.assertj.core.api.Assertions.assertThat;
import static site.obvoro.webappupdate.TestEnv.PASSWORD;
import static site.obvoro.webappupdate.TestEnv.api;
import static site.obvoro.webappupdate.TestEnv.apiJson;
import static site.obvoro.webappupdate.TestEnv.get;
import static site.obvoro.webappupdate.TestEnv.json;
import static site.obvoro.webappupdate.TestEnv.manifest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import site.obvoro.webappupdate.deploy.SystemdManager;
import site.obvoro.webappupdate.host.HostAlertMonitor;
import site.obvoro.webappupdate.knowall.KnowallClient;
import site.obvoro.webappupdate.knowall.KnowallCommands;
import site.obvoro.webappupdate.schedule.InstanceWatchdog;
import site.obvoro.webappupdate.schedule.ProxyHeartbeat;

import tools.jackson.databind.JsonNode;

/**
 * 按用户的用法走一遍各项功能：agent 监听 127.0.0.1:8080，store / knowall / nginx-config / systemd 用 stubs/ 替身，
 * 实例是真实运行的演示 jar。各步骤按顺序共用同一份状态。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@DirtiesContext
class AgentIntegrationTest {

    /**
     * One console session is shared across tests: test 8 logs it in and the later tests reuse that
     * login.
     */
    private static final TestEnv.Ui ui = new TestEnv.Ui();

    @Autowired
    SystemdManager systemd;
    @Autowired
    InstanceWatchdog watchdog;
    @Autowired
    ProxyHeartbeat proxyHeartbeat;
    @Autowired
    HostAlertMonitor alerts;
    @Autowired
    KnowallClient knowallClient;
    @Autowired
    KnowallCommands knowallCommands;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry r) throws Exception {
        // Applies the common properties with this class's own work directory name, then overrides
        // the ones these tests depend on.
        TestEnv.properties(r, "work-main");
        r.add("webapp-update.product-token", () -> "product-token");
        r.add("webapp-update.keep-versions", () -> "2");
        r.add("webapp-update.watchdog-fail-threshold", () -> "2");
        r.add("webapp-update.watchdog-restart-cooldown-seconds", () -> "0");
        r.add("webapp-update.watchdog-max-restarts-per-hour", () -> "1");
        r.add("webapp-update.alert-mem-percent", () -> "1");
    }

    @AfterAll
    static void stopInstances() {
        TestEnv.stopInstances();
    }

    static String store(String path) throws Exception {
        return get("http://127.0.0.1:" + TestEnv.storePort + path);
    }

    static String knowall(String method, String path) throws Exception {
        return TestEnv.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestEnv.knowallPort + path))
                .method(method, HttpRequest.BodyPublishers.noBody())).body();
    }

    static String upstreams() throws Exception {
        return get("http://127.0.0.1:" + TestEnv.nginxPort + "/upstreams");
    }

    static String serve(int port) throws Exception {
        return get("http://127.0.0.1:" + port + "/");
    }

    static JsonNode demo() throws Exception {
        return apiJson("GET", "/apps/demo", null);
    }

    static List<Integer> ports() throws Exception {
        List<Integer> ports = new ArrayList<>();
        for (JsonNode app : apiJson("GET", "/apps", null).get("apps")) {
            if (app.get("app").asString().equals("demo")) {
                app.get("ports").forEach(p -> ports.add(p.asInt()));
            }
        }
        return ports;
    }

    /**
     * Returns one field from each request the store recorded with the given type, in recorded
     * order; a request lacking the field contributes the default "".
     */
    static List<String> received(String type, String field) throws Exception {
        List<String> out = new ArrayList<>();
        json(store("/admin/received")).forEach(r -> {
            if (r.get("type").asString().equals(type)) {
                out.add(r.path(field).asString(""));
            }
        });
        return out;
    }

    static List<String> history() throws Exception {
        List<String> out = new ArrayList<>();
        apiJson("GET", "/apps/demo/history", null).get("history").forEach(h -> out.add(h.get("event").asString()));
        return out;
    }

    static String path(String page, int port) {
        return "/apps/demo/instances/" + port + page;
    }

    /**
     * Polls every 100 ms for up to about 10 seconds and returns silently either way, so the
     * caller's following assertion must check the condition itself.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    @Order(1)
    void pollRegistersDeploysAndReports() throws Exception {
        // A null lastStoreError means this first sync reached the store, which registers the host,
        // deploys the demo app and sends a heartbeat.
        assertThat(apiJson("POST", "/sync", null).get("lastStoreError").isNull()).isTrue();
        JsonNode status = apiJson("GET", "/status", null);
        assertThat(status.at("/host/hostCode").asString()).isEqualTo("host-001");
        assertThat(status.at("/host/product").asString()).isEqualTo("demo-product");
        assertThat(status.at("/host/lastSyncAt").isNull()).isFalse();
        assertThat(status.at("/machine/cpuCores").asInt()).isEqualTo(Runtime.getRuntime().availableProcessors());
        // The first line of /proc/meminfo is MemTotal in kB, and dividing it by 1024 gives the MB
        // the status should report.
        String memTotal = Files.readAllLines(java.nio.file.Path.of("/proc/meminfo")).get(0).replaceAll("\\D", "");
        assertThat(status.at("/machine/memTotalMb").asLong()).isEqualTo(Long.parseLong(memTotal) / 1024);
        assertThat(status.at("/machine/appInstanceCount").asInt()).isEqualTo(2);
        List<Integer> ports = ports();
        assertThat(ports).hasSize(2);
        assertThat(serve(ports.get(0))).contains("demo 1.0");
        assertThat(received("register", "machineId")).isNotEmpty();
        assertThat(received("heartbeat", "app")).contains("demo");
        // Both instance ports must appear as upstream entries ending in ";".
        assertThat(upstreams()).contains("127.0.0.1:" + ports.get(0) + ";", "127.0.0.1:" + ports.get(1) + ";");
    }

    @Test
    @Order(2)
    void queuedEventsReachTheStoreInOrder() throws Exception {
        // Freeze is recorded as mode manual and auto switches back; both stay queued as events
        // until the next sync delivers them in order.
        apiJson("POST", "/mode/freeze", null);
        apiJson("POST", "/mode/auto", null);
        JsonNode events = apiJson("GET", "/events", null).get("events");
        assertThat(events.get(events.size() - 1).get("mode").asString()).isEqualTo("auto");
        apiJson("POST", "/sync", null);
        // 定时任务可能在同步后又排入新记录：只查同步前排队的记录已离开队列
        assertThat(apiJson("GET", "/events", null).get("events")).doesNotContainAnyElementsOf(events);
        assertThat(received("mode", "mode")).containsExactly("manual", "auto");
        assertThat(received("event", "eventType")).contains("INFO");
    }

    @Test
    @Order(3)
    void hostAlertQueuesErrorAndLogsToKnowall() throws Exception {
        // With alert-mem-percent at 1 the check queues an ERROR event and logs to knowall in the
        // background, hence the wait before asserting.
        alerts.check();
        assertThat(apiJson("GET", "/events", null).get("events").toString()).contains("ERROR", "内存使用率");
        waitUntil(() -> {
            try {
                return knowall("GET", "/admin/logs").contains("主机内存使用率过高");
            } catch (Exception e) {
                return false;
            }
        });
        assertThat(knowall("GET", "/admin/logs")).contains("主机内存使用率过高", "\"machine\"");
    }

    @Test
    @Order(4)
    void apiRefusesMissingOrWrongToken() throws Exception {
        // A request without any Authorization header is refused with a JSON body whose success is
        // false.
        HttpResponse<String> none = TestEnv.send(HttpRequest.newBuilder(URI.create(TestEnv.AGENT + "/api/v1/status")));
        assertThat(none.statusCode()).isEqualTo(401);
        assertThat(json(none.body()).get("success").asBoolean()).isFalse();
        HttpResponse<String> wrong = TestEnv.send(HttpRequest.newBuilder(URI.create(TestEnv.AGENT + "/api/v1/mode/freeze"))
                .header("Authorization", "Bearer wrong").POST(HttpRequest.BodyPublishers.noBody()));
        assertThat(wrong.statusCode()).isEqualTo(401);
        // The refused freeze request must not have changed the mode.
        assertThat(apiJson("GET", "/status", null).at("/host/mode").asString()).isEqualTo("auto");
    }

    @Test
    @Order(5)
    void autoUpdateMovesToNewVersionOnNewPorts() throws Exception {
        List<Integer> old = ports();
        // Switches the store's manifest to 1.1 build 2; the sync then starts instances on fresh
        // ports and retires the old ones.
        manifest("1.1", 2, "demo-1.1.jar", null, "/health");
        apiJson("POST", "/sync", null);
        List<Integer> now = ports();
        assertThat(demo().get("version").asString()).isEqualTo("1.1");
        // The update moves instances to ports the old version didn't use, and the old ports are
        // closed and removed from the upstreams.
        assertThat(now).hasSize(2).doesNotContainAnyElementsOf(old);
        assertThat(serve(now.get(0))).contains("demo 1.1");
        assertThat(TestEnv.portOpen(old.get(0))).isFalse();
        assertThat(upstreams()).contains(":" + now.get(0) + ";").doesNotContain(":" + old.get(0) + ";");
    }

    @Test
    @Order(6)
    void failedUpdatesKeepTheOldVersionAndAreNotRetriedEachPoll() throws Exception {
        // The first manifest fails digest verification, so its result names SHA-256; the second
        // uses /missing as its probe path and fails as well.
        manifest("1.2", 3, "demo-1.0.jar", "00", "/health");
        apiJson("POST", "/sync", null);
        assertThat(demo().get("lastResult").asString()).contains("SHA-256");
        manifest("1.3", 4, "demo-1.0.jar", null, "/missing");
        apiJson("POST", "/sync", null);
        JsonNode demo = demo();
        assertThat(demo.get("version").asString()).isEqualTo("1.1");
        // Only the latest failure is kept, as version and build, while 1.1 keeps serving.
        assertThat(demo.get("failedVersion").asString()).isEqualTo("1.3 (build 4)");
        assertThat(serve(ports().get(0))).contains("demo 1.1");
        // A repeat sync with the same failing manifest must not retry, so history still holds
        // exactly two failures.
        apiJson("POST", "/sync", null);
        assertThat(history().stream().filter("更新失败"::equals)).hasSize(2);
        // The failed builds leave no extra version directories behind: only the two good versions
        // remain.
        assertThat(apiJson("GET", "/apps/demo/versions", null).get("versions")).hasSize(2);
    }

    @Test
    @Order(7)
    void knowallCommandsHoldUpdatesAndLogsRecordErrors() throws Exception {
        // A pending knowall command for demo holds the update back: the sync keeps 1.1 and the
        // result mentions knowall.
        knowall("POST", "/admin/commands?app=demo");
        assertThat(knowallCommands.pendingCount("demo")).isEqualTo(1);
        manifest("1.0", 5, "demo-1.0.jar", null, "/health");
        apiJson("POST", "/sync", null);
        assertThat(demo().get("version").asString()).isEqualTo("1.1");
        assertThat(demo().get("lastResult").asString()).contains("knowall");
        knowall("POST", "/admin/commands/clear");
        // Restores the 1.1 manifest so that later syncs don't pick up the 1.0 one.
        manifest("1.1", 2, "demo-1.1.jar", null, "/health");

        api("PUT", "/settings", "{\"knowallToken\":\"wrong-token\"}");
        // With a wrong knowall token the pending count reads -1.
        assertThat(knowallCommands.pendingCount("demo")).isEqualTo(-1);
        knowallClient.log("info", "test", "被拒的日志", null, null);
        // Log delivery runs in the background, so the test waits for status to show the 401 error,
        // then waits for it to clear once the right token is back.
        waitUntil(() -> lastKnowallError() != null);
        assertThat(lastKnowallError()).contains("401");
        api("PUT", "/settings", "{\"knowallToken\":\"knowall-token\"}");
        knowallClient.log("info", "test", "送达的日志", null, null);
        waitUntil(() -> lastKnowallError() == null);
        assertThat(lastKnowallError()).isNull();
        // A log that was rejected with 401 is not resent after the token is fixed.
        assertThat(knowall("GET", "/admin/logs")).contains("送达的日志").doesNotContain("被拒的日志");
    }

    static String lastKnowallError() {
        try {
            JsonNode error = apiJson("GET", "/status", null).at("/knowall/lastError");
            return error.isNull() ? null : error.asString();
        } catch (Exception e) {
            // Any failure to read the status gives "?", which is neither null nor a 401 message.
            return "?";
        }
    }

    @Test
    @Order(8)
    void consoleLoginLogoutAndOpenPages() throws Exception {
        // In a fresh session, help and the home page are public, while settings redirect to login
        // before sign-in and again after logout.
        TestEnv.Ui anonymous = new TestEnv.Ui();
        assertThat(anonymous.get("/help").statusCode()).isEqualTo(200);
        assertThat(anonymous.get("/").body()).contains("demo", "host-001");
        assertThat(anonymous.get("/settings").statusCode()).isEqualTo(302);
        assertThat(anonymous.login("wrong")).contains("用户名或口令错误");
        assertThat(anonymous.login(PASSWORD)).contains("退出登录", "host-001");
        assertThat(anonymous.submit("/logout", "")).contains("已退出登录");
        assertThat(anonymous.get("/settings").statusCode()).isEqualTo(302);
        // Signs in the shared session that the following tests use.
        assertThat(ui.login(PASSWORD)).contains("退出登录");
    }

    @Test
    @Order(9)
    void settingsMaskTokensKeepBlanksAndCheckInterval() throws Exception {
        // Tokens are shown masked with their first and last four characters kept, so product-token
        // appears as prod****oken.
        assertThat(ui.get("/settings").body()).contains("prod****oken").doesNotContain("product-token");
        assertThat(api("PUT", "/settings", "{\"pollIntervalSeconds\":\"9\"}").statusCode()).isEqualTo(400);
        // Blank storeUrl and productToken fields keep the saved values, so the store address and
        // the masked token still appear after saving, while 7200 is accepted as an interval even
        // though 9 was refused.
        String page = ui.submit("/settings", "storeUrl=&productToken=&pollIntervalSeconds=7200");
        assertThat(page).contains("设置已保存", "value=\"7200\"", "127.0.0.1:" + TestEnv.storePort, "prod****oken");
    }

    @Test
    @Order(10)
    void freezeFromHeaderAndSyncNow() throws Exception {
        assertThat(ui.submit("/mode/freeze", "")).contains("已切换为手动（冻结）模式");
        // A sync triggered while frozen must leave the mode as manual.
        assertThat(ui.submit("/sync-now", "")).contains("已触发一次同步");
        assertThat(apiJson("GET", "/status", null).at("/host/mode").asString()).isEqualTo("manual");
    }

    @Test
    @Order(11)
    void appDetailShowsInstances() throws Exception {
        int port = ports().get(0);
        long pid = systemd.mainPid("demo", port);
        // The detail page shows the unit name, its PID, the systemd status and the 1.1-b2 version
        // directory.
        assertThat(ui.get("/apps/demo").body()).contains("demo@" + port, String.valueOf(pid), "active (running)",
                "versions/1.1-b2");
        JsonNode detail = demo();
        assertThat(detail.at("/instanceStatus/0/pid").asLong()).isEqualTo(pid);
        assertThat(detail.get("runningCwd").asString()).endsWith("1.1-b2");
    }

    @Test
    @Order(12)
    void restartStopForceStopAndMinInstances() throws Exception {
        int first = ports().get(0);
        long pid = systemd.mainPid("demo", first);
        assertThat(ui.submit(path("/restart", first), "")).contains("已重启");
        assertThat(systemd.mainPid("demo", first)).isPositive().isNotEqualTo(pid);

        // Raising the minimum to 3 starts a third instance.
        assertThat(ui.submit("/apps/demo/min-instances", "minInstances=3")).contains("最少运行实例数已保存");
        List<Integer> ports = ports();
        assertThat(ports).hasSize(3);
        assertThat(ui.submit(path("/stop", ports.get(0)), "")).contains("通知关闭（SIGTERM）");
        // Stop ends the process, closes its port and drops it from the upstreams while the other
        // instances stay.
        assertThat(systemd.mainPid("demo", ports.get(0))).isZero();
        assertThat(TestEnv.portOpen(ports.get(0))).isFalse();
        assertThat(upstreams()).doesNotContain(":" + ports.get(0) + ";").contains(":" + ports.get(1) + ";");
        // Kills the second instance outside systemd, so the force stop that follows finds nothing
        // to kill and reports failure while the port stays listed for the app.
        ProcessHandle.of(systemd.mainPid("demo", ports.get(1))).ifPresent(ProcessHandle::destroyForcibly);
        waitUntil(() -> systemd.mainPid("demo", ports.get(1)) == 0);
        assertThat(ui.submit(path("/force-stop", ports.get(1)), "")).contains("关闭失败");
        assertThat(ports()).contains(ports.get(1));
        ui.submit(path("/restart", ports.get(1)), "");

        // With a wrong nginx-config token, force stop still kills the instance but reports that
        // the upstream update failed.
        api("PUT", "/settings", "{\"nginxConfigToken\":\"wrong-token\"}");
        assertThat(ui.submit(path("/force-stop", ports.get(1)), "")).contains("nginx upstream 更新失败");
        assertThat(systemd.mainPid("demo", ports.get(1))).isZero();
        api("PUT", "/settings", "{\"nginxConfigToken\":\"nginx-token\"}");
        // With the other two instances down, the last running one cannot be stopped.
        assertThat(ui.submit(path("/stop", ports.get(2)), "")).contains("不能关闭最后一个");

        // After the minimum is saved again, only the running port remains listed; the app is back
        // to three instances only once auto mode is set and a sync runs.
        ui.submit("/apps/demo/min-instances", "minInstances=3");
        assertThat(ports()).containsExactly(ports.get(2));
        assertThat(upstreams()).doesNotContain(":" + ports.get(0) + ";").contains(":" + ports.get(2) + ";");
        apiJson("POST", "/mode/auto", null);
        apiJson("POST", "/sync", null);
        assertThat(ports()).hasSize(3);
        // Leaves the host in manual mode for the tests that follow.
        apiJson("POST", "/mode/freeze", null);
    }

    @Test
    @Order(13)
    void jvmDiagnosticsAndLogs() throws Exception {
        int port = ports().get(0);
        // Heap dumps in hprof format begin with "JAVA PROFILE", and JFR recordings begin with
        // "FLR".
        assertThat(ui.post(path("/heapdump", port), "").body()).startsWith("JAVA PROFILE");
        assertThat(ui.get(path("/diagnostics", port)).body()).contains("demo@" + port);
        assertThat(ui.get(path("/thread-dump", port)).body()).contains("Full thread dump");
        assertThat(ui.get(path("/histogram?download=1", port)).headers().firstValue("Content-Disposition"))
                .hasValueSatisfying(v -> assertThat(v).startsWith("attachment"));
        assertThat(api("GET", path("/gc-info", port), null).body()).contains("Metaspace");
        assertThat(api("POST", path("/jfr?seconds=5", port), null).body()).startsWith("FLR");
        JsonNode files = apiJson("GET", path("/diagnostics", port), null).get("files");
        // The GC log named after the port, written through the unit's -Xlog option, is listed and
        // can be downloaded.
        assertThat(files.toString()).contains("gc-" + port + ".log");
        assertThat(ui.get(path("/diagnostic-file?name=gc-" + port + ".log", port)).statusCode()).isEqualTo(200);
        assertThat(ui.get(path("/logs", port)).body()).contains("listening on " + port);
        assertThat(json(ui.get(path("/logs/data", port)).body()).get("logs").asString()).contains("DemoApp 1.1");
        // The log download begins with the journalctl command line that produced it.
        assertThat(ui.get(path("/logs/download", port)).body()).startsWith("journalctl -u demo@" + port);
    }

    @Test
    @Order(14)
    void rollbackToALocalVersion() throws Exception {
        JsonNode versions = apiJson("GET", "/apps/demo/versions", null).get("versions");
        // Directory names combine version and build, so 1.1 build 2 is 1.1-b2; both directories
        // are available for rollback.
        assertThat(versions.toString()).contains("\"dirName\":\"1.1-b2\"", "\"dirName\":\"1.0-b1\"");
        assertThat(api("POST", "/apps/demo/rollback", "{\"dirName\":\"1.0-b1\"}").statusCode()).isEqualTo(200);
        assertThat(serve(ports().get(0))).contains("demo 1.0");
        assertThat(demo().get("currentVersionDir").asString()).isEqualTo("1.0-b1");
        // A rollback to an unknown directory is reported on the page as a failure.
        assertThat(ui.submit("/apps/demo/rollback", "dirName=nope")).contains("回滚失败");
    }

    @Test
    @Order(15)
    void replaceOneInstanceThenRollReplaceAll() throws Exception {
        List<Integer> before = ports();
        // Replacing one instance frees its port and leaves the other instances on their ports.
        assertThat(ui.submit("/apps/demo/replace-instance", "oldPort=" + before.get(0) + "&newPort="))
                .contains("实例替换完成");
        List<Integer> after = ports();
        assertThat(after).hasSize(3).doesNotContain(before.get(0)).contains(before.get(1));
        assertThat(TestEnv.portOpen(before.get(0))).isFalse();
        List<Long> pids = after.stream().map(p -> systemd.mainPid("demo", p)).toList();
        assertThat(api("POST", "/apps/demo/roll-replace", null).statusCode()).isEqualTo(200);
        List<Integer> rolled = ports();
        assertThat(rolled).hasSize(3).doesNotHaveDuplicates();
        // After a roll-replace every instance has a new main PID, and the ports stay distinct.
        assertThat(rolled.stream().map(p -> systemd.mainPid("demo", p))).doesNotContainAnyElementsOf(pids);
        assertThat(serve(rolled.get(2))).contains("demo 1.0");
    }

    @Test
    @Order(16)
    void uploadSwitchesToOverrideUntilTheStoreResetsIt() throws Exception {
        String boundary = "----test";
        byte[] jar = Files.readAllBytes(TestEnv.RUN.resolve("store/demo-1.1.jar"));
        // Builds the multipart body by hand as one file part holding the 1.1 jar between boundary
        // lines.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"demo.jar\"\r\n"
                + "Content-Type: application/java-archive\r\n\r\n").getBytes();
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes();
        HttpResponse<String> upload = TestEnv.send(HttpRequest.newBuilder(URI.create(TestEnv.AGENT + "/api/v1/apps/demo/upload"))
                .header("Authorization", "Bearer " + PASSWORD)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, jar, tail))));
        assertThat(upload.statusCode()).isEqualTo(200);
        // The upload is recorded with a manual- version and keeps two version directories, and the
        // host enters override mode, where freeze is refused and auto shows an override notice.
        assertThat(demo().get("version").asString()).startsWith("manual-");
        assertThat(serve(ports().get(0))).contains("demo 1.1");
        assertThat(apiJson("GET", "/apps/demo/versions", null).get("versions")).hasSize(2);
        assertThat(apiJson("POST", "/mode/freeze", null).get("success").asBoolean()).isFalse();
        assertThat(ui.submit("/mode/auto", "")).contains("覆盖模式");

        apiJson("POST", "/sync", null);
        // A sync leaves override in place until the store sets this host's mode to auto; the next
        // sync applies that and brings the app back to the store's 1.1.
        assertThat(apiJson("GET", "/status", null).at("/host/mode").asString()).isEqualTo("override");
        TestEnv.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestEnv.storePort
                + "/admin/mode?host=host-001&mode=auto")).POST(HttpRequest.BodyPublishers.noBody()));
        apiJson("POST", "/sync", null);
        assertThat(apiJson("GET", "/status", null).at("/host/mode").asString()).isEqualTo("auto");
        assertThat(demo().get("version").asString()).isEqualTo("1.1");
    }

    @Test
    @Order(17)
    void historyAndOpenApiDocs() throws Exception {
        // History holds an entry for each kind of action the earlier tests performed.
        assertThat(history()).contains("自动更新", "更新失败", "实例重启", "通知关闭实例", "回滚", "实例替换", "手动上传");
        assertThat(get(TestEnv.AGENT + "/v3/api-docs")).contains("/api/v1/status", "bearerAuth");
        assertThat(get(TestEnv.AGENT + "/openapi.json")).contains("/api/v1/apps/{app}/rollback");
        assertThat(TestEnv.send(HttpRequest.newBuilder(URI.create(TestEnv.AGENT + "/swagger-ui/index.html")))
                .statusCode()).isEqualTo(200);
    }

    @Test
    @Order(18)
    void watchdogRestartsADeadInstanceWithinTheHourlyCap() throws Exception {
        int port = ports().get(0);
        long pid = systemd.mainPid("demo", port);
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        // With a fail threshold of 2 and no cooldown, the watchdog restarts the dead instance on
        // the second tick.
        waitUntil(() -> systemd.mainPid("demo", port) == 0);
        watchdog.tick();
        watchdog.tick();
        assertThat(systemd.mainPid("demo", port)).isPositive().isNotEqualTo(pid);
        assertThat(history()).contains("看门狗重启");

        // A second death within the same hour is not restarted, because the hourly cap is 1.
        ProcessHandle.of(systemd.mainPid("demo", port)).ifPresent(ProcessHandle::destroyForcibly);
        waitUntil(() -> systemd.mainPid("demo", port) == 0);
        watchdog.tick();
        watchdog.tick();
        assertThat(systemd.mainPid("demo", port)).isZero();
    }

    @Test
    @Order(19)
    void proxyHeartbeatReportsEachAppsPorts() throws Exception {
        proxyHeartbeat.tick();
        JsonNode state = json(get("http://127.0.0.1:" + TestEnv.nginxPort + "/admin/state"));
        assertThat(state.get(0).get("kind").asString()).isEqualTo("heartbeat");
        // The heartbeat's ports must match the API's list; spaces are removed because the JSON
        // array is compact.
        assertThat(state.get(0).get("ports").toString()).isEqualTo(ports().toString().replace(" ", ""));
    }

    @Test
    @Order(20)
    void storeOutageIsRecordedWhileInstancesKeepServing() throws Exception {
        // With the store stopped, a sync records the error while the instances keep serving.
        TestEnv.stopStub("store.py");
        JsonNode sync = apiJson("POST", "/sync", null);
        assertThat(sync.get("lastStoreError").asString()).contains("store");
        assertThat(serve(ports().get(1))).contains("demo 1.1");
    }
}
