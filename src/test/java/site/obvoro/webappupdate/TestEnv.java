package site.obvoro.webappupdate;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.test.context.DynamicPropertyRegistry;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * 测试环境：用 stubs/ 下的替身起 store、knowall、nginx-config（systemd 替身由 surefire 的 PATH 与
 * SYSTEMD_UNIT_PATH 接入），构建演示 jar，并提供 API 与控制台会话的 HTTP 辅助。
 */
final class TestEnv {

    /**
     * Relative paths such as stubs/ and the build script resolve against the working directory, so
     * tests must run from the project root.
     */
    static final Path ROOT = Path.of("").toAbsolutePath();
    static final Path RUN = ROOT.resolve("target/test-run");
    /**
     * If SYSTEMD_UNIT_PATH is unset, Path.of receives null and class initialisation fails for
     * every test that touches TestEnv.
     */
    static final Path UNITS = Path.of(System.getenv("SYSTEMD_UNIT_PATH"));
    /**
     * The same secret is written as the console password file and sent as the API bearer token.
     */
    static final String PASSWORD = "secret";
    static final String AGENT = "http://127.0.0.1:8080";
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Zero until start() has run; start() uses storePort alone as its run-once flag.
     */
    static int storePort;
    static int knowallPort;
    static int nginxPort;
    /**
     * Keyed by script name so stopStub can find a stub's process.
     */
    private static final Map<String, Process> STUBS = new LinkedHashMap<>();

    private TestEnv() {
    }

    /**
     * synchronized together with the storePort check makes setup run once per JVM, even if several
     * contexts resolve their properties at the same time.
     */
    static synchronized void start() throws Exception {
        if (storePort != 0) {
            return;
        }
        // Must run before UNITS is deleted, because it reads the pid files under UNITS to kill
        // instances left over from an earlier run.
        stopInstances();
        deleteTree(RUN);
        deleteTree(UNITS);
        Files.createDirectories(RUN.resolve("store"));
        // waitFor blocks until the build script has written the 1.0 and 1.1 jars into store/,
        // which the manifest below refers to.
        new ProcessBuilder("bash", "stubs/demo-app/build.sh", RUN.resolve("store").toString(), "1.0", "1.1")
                .inheritIO().start().waitFor();
        manifest("1.0", 1, "demo-1.0.jar", null, "/health");
        Files.writeString(RUN.resolve("password"), PASSWORD);
        // The knowall and nginx-config tokens passed here match the ones set in properties(); the
        // store stub also receives the manifest path, so rewriting that file changes what it
        // serves.
        storePort = startStub("store.py", "product-token", "--manifest", RUN.resolve("store/manifest.json").toString());
        knowallPort = startStub("knowall.py", "knowall-token");
        nginxPort = startStub("nginx_config.py", "nginx-token");
        // When the JVM exits, the hook destroys the stubs and kills the app instances.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            STUBS.values().forEach(Process::destroy);
            stopInstances();
        }));
    }

    /** 指向替身与 target/test-run/<work> 的 webapp-update.* 设置 */
    static void properties(DynamicPropertyRegistry r, String work) throws Exception {
        // start() runs first so the ports are set; the suppliers read the static fields only when
        // Spring asks for the values.
        start();
        r.add("webapp-update.work-dir", () -> RUN.resolve(work).toString());
        r.add("webapp-update.ui-password-file", () -> RUN.resolve("password").toString());
        r.add("webapp-update.store-url", () -> "http://127.0.0.1:" + storePort);
        r.add("webapp-update.knowall-url", () -> "http://127.0.0.1:" + knowallPort);
        r.add("webapp-update.knowall-token", () -> "knowall-token");
        r.add("webapp-update.nginx-config-url", () -> "http://127.0.0.1:" + nginxPort);
        r.add("webapp-update.nginx-config-token", () -> "nginx-token");
        r.add("webapp-update.upstream-address", () -> "127.0.0.1");
        // Instances are launched through the systemctl stub with the test JVM's own java binary,
        // running as the current user.
        r.add("webapp-update.systemctl-bin", () -> ROOT.resolve("stubs/bin/systemctl").toString());
        r.add("webapp-update.systemd-dir", UNITS::toString);
        r.add("webapp-update.java-bin", () -> Path.of(System.getProperty("java.home"), "bin", "java").toString());
        r.add("webapp-update.app-run-user", () -> System.getProperty("user.name"));
        r.add("webapp-update.poll-interval-seconds", () -> "3600");
        r.add("webapp-update.probe-retries", () -> "3");
        r.add("webapp-update.probe-interval-seconds", () -> "1");
    }

    /** 改写 store 替身的清单（下一次拉取即生效） */
    static void manifest(String version, int build, String jar, String sha256, String probeUrl) throws IOException {
        // The sha256 field and its trailing comma are added only when a hash is given, so null
        // leaves the JSON valid without the field.
        Files.writeString(RUN.resolve("store/manifest.json"), """
                {"product": "demo-product", "apps": [{"app": "demo", "version": "%s", "build": %d, "jar": "%s",
                  %s "instances": 2, "portRange": "18101-18119", "probeUrl": "%s", "memMax": "128m", "xms": "32m"}]}
                """.formatted(version, build, jar, sha256 == null ? "" : "\"sha256\": \"" + sha256 + "\",", probeUrl));
    }

    static int startStub(String script, String token, String... extra) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed so the stub can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("python3", "stubs/" + script, "--port", String.valueOf(port),
                "--token", token));
        command.addAll(List.of(extra));
        // Stderr is merged into stdout and written to target/test-run/<script>.log.
        STUBS.put(script, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(RUN.resolve(script + ".log").toFile()).start());
        // Waits up to about 10 seconds for the stub to accept connections, and returns the port
        // even if it never opens.
        for (int i = 0; i < 100 && !portOpen(port); i++) {
            Thread.sleep(100);
        }
        return port;
    }

    static void stopStub(String script) throws InterruptedException {
        STUBS.get(script).destroy();
        // Returns only after the process has exited, so the stub's port is released by the time
        // the caller continues.
        STUBS.get(script).waitFor();
    }

    static boolean portOpen(int port) {
        // A successful connect means something is listening; any IOException counts as closed.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 结束 systemd 替身起的全部实例进程 */
    static void stopInstances() {
        // Each .pid file under .stub-state holds one instance pid; processes that have already
        // exited are skipped because ProcessHandle.of is empty, and any error, including a missing
        // directory on the first run, is swallowed.
        try (Stream<Path> files = Files.list(UNITS.resolve(".stub-state"))) {
            for (Path pid : files.filter(p -> p.toString().endsWith(".pid")).toList()) {
                ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).ifPresent(ProcessHandle::destroyForcibly);
            }
        } catch (Exception ignored) {
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order puts children before their parents, so every directory is empty
                // when it is deleted; walk does not follow links, so symlinks are removed rather
                // than their targets.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String get(String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url))).body();
    }

    static JsonNode json(String text) {
        return JsonMapper.builder().build().readTree(text);
    }

    /** 带 Bearer 口令调 /api/v1 */
    static HttpResponse<String> api(String method, String path, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(AGENT + "/api/v1" + path))
                .header("Authorization", "Bearer " + PASSWORD).header("Content-Type", "application/json");
        // A null json sends a request with no body.
        return send(b.method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(json)));
    }

    static JsonNode apiJson(String method, String path, String json) throws Exception {
        return json(api(method, path, json).body());
    }

    /** 控制台会话：Cookie + 页面里的 CSRF 令牌，不自动跟随重定向 */
    static final class Ui {
        /**
         * Captures the value of the hidden _csrf input in a page.
         */
        private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");
        final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        /**
         * Empty until a fetched page contains a token; post sends whatever the last successful
         * match stored.
         */
        private String csrf = "";

        HttpResponse<String> get(String path) throws Exception {
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(AGENT + path)).build(),
                    HttpResponse.BodyHandlers.ofString());
            Matcher m = CSRF.matcher(r.body());
            // A page without a token keeps the previous one.
            if (m.find()) {
                csrf = m.group(1);
            }
            return r;
        }

        /**
         * The form must already be URL-encoded; the CSRF token is appended as one more field.
         */
        HttpResponse<String> post(String path, String form) throws Exception {
            return client.send(HttpRequest.newBuilder(URI.create(AGENT + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form + "&_csrf=" + csrf)).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        /** 提交表单并打开重定向后的页面 */
        String submit(String path, String form) throws Exception {
            // The client does not follow redirects, so the Location header is read here and
            // orElseThrow fails if it is missing; the target is resolved against AGENT and the
            // prefix is stripped so get receives a path.
            String location = post(path, form).headers().firstValue("Location").orElseThrow();
            return get(URI.create(AGENT).resolve(location).toString().substring(AGENT.length())).body();
        }

        /** 登录，返回落地页 */
        String login(String password) throws Exception {
            get("/login");
            // The first GET /login obtains the session cookie and the CSRF token that the form
            // post needs.
            return submit("/login", "username=admin&password=" + password);
        }
    }
}
