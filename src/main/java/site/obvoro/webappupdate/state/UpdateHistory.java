/*
 * Records update events per app in state/history.jsonl, one JSON line each, and returns the newest
 * ones on request. append writes a line and then trims the file to its last MAX_LINES lines;
 * recent reads the whole file, filters by app and returns the records newest first. Both methods
 * lock on this instance, so a trim cannot run during a read through this object.
 */
package site.obvoro.webappupdate.state;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * 更新事件本地日志（JSONL 追加，超过 MAX_LINES 行时只保留最新部分）。
 */
@Component
public class UpdateHistory {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    private static final int MAX_LINES = 500;

    public static class Record {
        /**
         * Set when the record is created; recent orders by position in the file, not by this
         * value.
         */
        public Instant ts = Instant.now();
        public String app;
        public String event;
        public String detail;

        public static Record of(String app, String event, String detail) {
            Record r = new Record();
            r.app = app;
            r.event = event;
            r.detail = detail;
            return r;
        }
    }

    private final Path file;

    UpdateHistory(WebappUpdateProperties properties) {
        this.file = Path.of(properties.getWorkDir(), "state", "history.jsonl");
    }

    public synchronized void append(String app, String event, String detail) {
        try {
            Files.createDirectories(file.getParent());
            String line = MAPPER.writeValueAsString(Record.of(app, event, detail)) + "\n";
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
            // Trimming runs inside the same try, so a failure here is reported as a write failure
            // even though the new line was already appended.
            trimIfNeeded();
        } catch (IOException e) {
            throw new UncheckedIOException("更新日志写入失败：" + file, e);
        }
    }

    /** 最近记录（按时间倒序，最多 limit 条）；app 为空时不过滤。 */
    public synchronized List<Record> recent(String app, int limit) {
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        List<Record> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    Record r = MAPPER.readValue(line, Record.class);
                    // A null or blank app keeps every record. Otherwise only exact matches are
                    // kept, so records whose app is null are skipped when filtering.
                    if (app != null && !app.isBlank() && !app.equals(r.app)) {
                        continue;
                    }
                    out.add(r);
                } catch (Exception ignored) {
                    // 跳过损坏行
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("更新日志读取失败：" + file, e);
        }
        // Lines are only ever appended, so reversing file order puts the newest first. The limit
        // is applied after the reverse so that it keeps the newest records.
        Collections.reverse(out);
        // For example, 7 matches with a limit of 3 return the last three appended, newest first.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    private void trimIfNeeded() throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        if (lines.size() <= MAX_LINES) {
            return;
        }
        // Keeps the newest MAX_LINES lines and rewrites the file directly, without a temp file.
        List<String> kept = lines.subList(lines.size() - MAX_LINES, lines.size());
        Files.write(file, kept, StandardCharsets.UTF_8);
    }
}
