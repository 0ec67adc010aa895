/*
 * Owns the one in-memory AgentState, which is loaded from state/state.json under the work
 * directory when the component is built and written back whole on each save. Callers change the
 * object returned by get() and then call save(). markSyncOk and markSyncError set the sync fields
 * and save in one locked step.
 */
package site.obvoro.webappupdate.state;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** 原子持久化 state.json（先写 tmp 再原子替换）。 */
@Component
public class StateStore {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    private final Path stateFile;
    /**
     * Never null, because load returns a new AgentState when the file is missing or unreadable.
     */
    private AgentState state;

    public StateStore(WebappUpdateProperties properties) {
        this.stateFile = Path.of(properties.getWorkDir(), "state", "state.json");
        this.state = load();
    }

    public synchronized AgentState get() {
        return state;
    }

    public synchronized void save() {
        try {
            Files.createDirectories(stateFile.getParent());
            Path tmp = stateFile.resolveSibling("state.json.tmp");
            // Serializes to state.json.tmp first and then atomically replaces state.json, so a
            // failure partway through the write leaves the previous file as it was.
            MAPPER.writeValue(tmp.toFile(), state);
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("状态文件写入失败：" + stateFile, e);
        }
    }

    public synchronized void markSyncOk() {
        state.setLastSyncAt(Instant.now());
        state.setLastStoreError(null);
        save();
    }

    public synchronized void markSyncError(String message) {
        // A null message is stored as a fixed placeholder so the field still marks the failure.
        // lastSyncAt is left as it was.
        state.setLastStoreError(message == null ? "未知错误" : message);
        save();
    }

    private AgentState load() {
        if (!Files.isRegularFile(stateFile)) {
            return new AgentState();
        }
        try {
            return MAPPER.readValue(stateFile.toFile(), AgentState.class);
        } catch (Exception e) {
            // 损坏时重新初始化，不阻塞启动
            return new AgentState();
        }
    }
}
