/*
 * Keeps a durable first-in-first-out list of pending records in state/events.jsonl under the work
 * directory, one JSON object per line. append adds a line, pending reads every readable line in
 * file order, and ack drops the first count of them by rewriting the file through a temp file and
 * an atomic move. A consumer reads pending(), handles a prefix, then calls ack with the number
 * handled. All three methods lock on this instance, so an append cannot slip between the read and
 * the rewrite inside ack.
 */
package site.obvoro.webappupdate.state;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * 待处理的事件与模式记录队列（JSONL 文件）。
 */
@Component
public class EventQueue {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    /**
     * Values of EventRecord.kind; they tell a reader which of the record's other fields are
     * filled.
     */
    public static final String KIND_EVENT = "event";
    public static final String KIND_MODE = "mode";

    /**
     * One queue line. Records built by event fill eventType, appCode and detail; records built by
     * mode fill only mode, and the unused fields stay null.
     */
    public static class EventRecord {
        public String kind;
        public String eventType;
        public String appCode;
        public String detail;
        public String mode;
        /**
         * Creation time; a parsed line keeps the time stored in the file when the file has one.
         */
        public Instant ts = Instant.now();

        public static EventRecord event(String eventType, String appCode, String detail) {
            EventRecord r = new EventRecord();
            r.kind = KIND_EVENT;
            r.eventType = eventType;
            r.appCode = appCode;
            r.detail = detail;
            return r;
        }

        public static EventRecord mode(String mode) {
            EventRecord r = new EventRecord();
            r.kind = KIND_MODE;
            r.mode = mode;
            return r;
        }
    }

    private final Path queueFile;

    public EventQueue(WebappUpdateProperties properties) {
        this.queueFile = Path.of(properties.getWorkDir(), "state", "events.jsonl");
    }

    /**
     * Creates the state directory on first use, then appends one serialized line. CREATE with
     * APPEND makes the file on the first call and adds to its end after that. An I/O failure is
     * thrown as UncheckedIOException, and the record is not queued.
     */
    public synchronized void append(EventRecord record) {
        try {
            Files.createDirectories(queueFile.getParent());
            String line = MAPPER.writeValueAsString(record) + "\n";
            Files.writeString(queueFile, line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException("事件队列写入失败：" + queueFile, e);
        }
    }

    /** 全部待处理记录（按追加顺序）。 */
    public synchronized List<EventRecord> pending() {
        // No file means nothing has been appended yet, so an empty immutable list is returned.
        if (!Files.isRegularFile(queueFile)) {
            return List.of();
        }
        List<EventRecord> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(queueFile, StandardCharsets.UTF_8)) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    // A line that fails to parse is left out of the result, so positions in the
                    // returned list can differ from line positions in the file.
                    out.add(MAPPER.readValue(line, EventRecord.class));
                } catch (Exception ignored) {
                    // 跳过损坏行
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("事件队列读取失败：" + queueFile, e);
        }
        return out;
    }

    /** 移除队列中的前 count 条记录。 */
    public synchronized void ack(int count) {
        // Keeps the records from index count onward. With 5 pending and count 2 the last 3 remain;
        // a count of 9 is clamped to 5, so all are removed. Because the rest comes from pending(),
        // unreadable lines are not written back.
        List<EventRecord> all = pending();
        List<EventRecord> rest = all.subList(Math.min(count, all.size()), all.size());
        try {
            Files.createDirectories(queueFile.getParent());
            // Writing a sibling temp file and moving it over the queue with ATOMIC_MOVE means a
            // reader sees either the old or the new content, never a half-written file. The move
            // fails if the file system cannot move atomically.
            Path tmp = queueFile.resolveSibling("events.jsonl.tmp");
            StringBuilder sb = new StringBuilder();
            for (EventRecord r : rest) {
                sb.append(MAPPER.writeValueAsString(r)).append('\n');
            }
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, queueFile, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("事件队列重写失败：" + queueFile, e);
        }
    }
}
