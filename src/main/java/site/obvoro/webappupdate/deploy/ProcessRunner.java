/*
 * Runs an external command with stderr merged into stdout, drains its output on a background
 * thread and waits up to a timeout. A failure to start, a timeout or an interrupt comes back as a
 * Result with exit code -1 instead of an exception.
 */
package site.obvoro.webappupdate.deploy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 外部命令执行器：合并 stdout 与 stderr，超时即强杀并视为失败。
 */
@Component
public class ProcessRunner {

    /** 命令结果：退出码 0 即成功；text 为命令输出（stdout + stderr） */
    public record Result(int exitCode, String text) {
        public boolean isOk() {
            return exitCode == 0;
        }
    }

    public Result run(List<String> command, Duration timeout) {
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            return new Result(-1, "命令无法执行：" + String.join(" ", command) + "（" + e.getMessage() + "）");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 后台线程读输出，避免输出过多时子进程写满管道而卡住
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            } catch (Exception ignored) {
            }
        }, "process-output");
        reader.setDaemon(true);
        reader.start();
        try {
            // On timeout the process is killed and the output gathered so far is dropped; the
            // reader is a daemon thread, so it cannot keep the JVM alive.
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return new Result(-1, "命令超时（" + timeout.toSeconds() + " 秒）：" + String.join(" ", command));
            }
            // Waits at most two seconds for the reader to finish draining the pipe after exit, so
            // output may be cut short if draining takes longer.
            reader.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return new Result(-1, "命令被中断：" + String.join(" ", command));
        }
        return new Result(process.exitValue(), out.toString(StandardCharsets.UTF_8));
    }
}
