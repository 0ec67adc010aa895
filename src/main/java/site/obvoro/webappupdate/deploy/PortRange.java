/*
 * Parses a text range such as 8101-8109 into every port it covers, in ascending order, and can cut
 * that list down to its first N ports; both methods are static and share no state.
 */
package site.obvoro.webappupdate.deploy;

import java.util.ArrayList;
import java.util.List;

/**
 * 端口段工具：解析 "8101-8109" 形式的端口段。
 */
public final class PortRange {

    private PortRange() {
    }

    /** 端口段内全部端口（升序）；格式不合法时抛 IllegalArgumentException */
    public static List<Integer> parse(String range) {
        // Null becomes empty, which fails the two-part check below instead of throwing
        // NullPointerException.
        String text = range == null ? "" : range.trim();
        String[] parts = text.split("-");
        if (parts.length != 2) {
            throw new IllegalArgumentException("端口段格式应为 起始-结束：" + text);
        }
        int start;
        int end;
        try {
            start = Integer.parseInt(parts[0].trim());
            end = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("端口段格式应为 起始-结束：" + text);
        }
        if (start < 1 || end > 65535 || start > end) {
            throw new IllegalArgumentException("端口段超出范围：" + text);
        }
        List<Integer> ports = new ArrayList<>();
        for (int p = start; p <= end; p++) {
            ports.add(p);
        }
        return ports;
    }

    /** 端口段内前 instances 个端口 */
    public static List<Integer> portsFor(String range, int instances) {
        List<Integer> all = parse(range);
        // The count is clamped to 0..size, so 5 instances on 8101-8103 give [8101, 8102, 8103] and
        // a negative count gives an empty list.
        return new ArrayList<>(all.subList(0, Math.max(0, Math.min(instances, all.size()))));
    }
}
