/*
 * Tests the application's command-line switches by running its main entry with stdout captured:
 * --hash-password must print a bcrypt hash that verifies against the input, and --version must
 * print a dotted version number.
 */
package site.obvoro.webappupdate;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/** 命令行小工具：--hash-password 与 --version。 */
class CommandLineTest {

    /**
     * Swaps System.out for an in-memory stream and restores it in finally, so a throwing main
     * still leaves the console intact; the output is trimmed to drop the trailing newline.
     */
    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            WebappUpdateApplication.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    @Test
    void hashPasswordPrintsAFreshlySaltedBcryptHash() {
        String first = run("--hash-password", "secret");
        assertThat(new BCryptPasswordEncoder().matches("secret", first)).isTrue();
        // A second hash of the same password must differ from the first, which shows that each
        // call uses a new salt.
        assertThat(run("--hash-password", "secret")).isNotEqualTo(first);
    }

    @Test
    void versionPrintsTheBuiltVersion() {
        assertThat(run("--version")).matches("\\d+\\.\\d+\\.\\d+.*");
    }
}
