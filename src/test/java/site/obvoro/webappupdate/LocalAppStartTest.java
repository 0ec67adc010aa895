/*
 * Boots the full Spring context against the shared stub environment with one extra local app set
 * through properties. It then checks that startup records the app in state on the first port of
 * its range, starts it through the systemd stub, serves the hand-placed 1.0 jar on that port and
 * registers the port with the nginx-config stub's upstreams. The version directory and its current
 * link must exist before the context starts, so they are created in the property hook.
 * DirtiesContext throws the context away after the class.
 */
package site.obvoro.webappupdate;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import site.obvoro.webappupdate.deploy.SystemdManager;
import site.obvoro.webappupdate.state.StateStore;

/** 启动时合并 webapp-update.local-apps 并拉起其实例（当前版本为手工放好的 jar）。 */
@SpringBootTest
@DirtiesContext
class LocalAppStartTest {

    @Autowired
    SystemdManager systemd;
    @Autowired
    StateStore stateStore;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry r) throws Exception {
        // TestEnv.properties starts the shared stubs and builds the jars first, so
        // store/demo-1.0.jar exists before it is copied below; the "work-local" work dir keeps
        // this context's state apart from the other test contexts.
        TestEnv.properties(r, "work-local");
        Path version = TestEnv.RUN.resolve("work-local/apps/localdemo/versions/initial");
        Files.createDirectories(version);
        Files.copy(TestEnv.RUN.resolve("store/demo-1.0.jar"), version.resolve("app.jar"));
        // resolveSibling gives versions/../current, which is apps/localdemo/current, and the
        // relative target versions/initial is resolved from localdemo.
        Files.createSymbolicLink(version.resolveSibling("../current"), Path.of("versions/initial"));
        r.add("webapp-update.local-apps[0].code", () -> "localdemo");
        r.add("webapp-update.local-apps[0].port-range", () -> "18201-18209");
        r.add("webapp-update.local-apps[0].probe-url", () -> "/health");
    }

    @AfterAll
    static void stopInstances() {
        TestEnv.stopInstances();
    }

    @Test
    void localAppsAreMergedAndStarted() throws Exception {
        // Only the first port of the range 18201-18209 is expected, so a single instance is
        // started.
        assertThat(stateStore.get().getApps().get("localdemo").getPorts()).containsExactly(18201);
        assertThat(systemd.mainPid("localdemo", 18201)).isPositive();
        // The process can be running before it listens, so this polls up to 100 times at 100 ms,
        // about 10 seconds; the loop never fails by itself, and the request below does if the port
        // stays closed.
        for (int i = 0; i < 100 && !TestEnv.portOpen(18201); i++) {
            Thread.sleep(100);
        }
        assertThat(TestEnv.get("http://127.0.0.1:18201/")).contains("demo 1.0");
        assertThat(TestEnv.get("http://127.0.0.1:" + TestEnv.nginxPort + "/upstreams")).contains("127.0.0.1:18201;");
    }
}
