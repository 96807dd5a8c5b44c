/*
 * Part of the stand-in for the MediaGenerator image server (a host program that cannot be had
 * here). One message of its wire format, read from and written to a socket; see the README.
 */
package stubs.mediagenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A message: a command, string parameters, block parameters and uploaded files. */
class Message {
    final String command;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, byte[]> blocks = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();

    Message(String command) {
        this.command = command;
    }

    String get(String key) {
        return params.get(key);
    }

    String get(String key, String def) {
        String v = params.get(key);
        return v == null ? def : v;
    }

    int getInt(String key, int def) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    boolean flag(String key) {
        String v = params.get(key);
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    Message put(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    Message block(String key, byte[] data) {
        blocks.put(key, data);
        return this;
    }

    Message block(String key, String text) {
        return block(key, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads one message; null when the stream ends before a header line. */
    static Message read(InputStream in) throws IOException {
        String header = readLine(in);
        if (header == null)
            return null;
        String[] parts = header.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("EMSG3."))
            throw new IOException("bad header: " + header);
        Message msg = new Message(parts[1]);
        for (String line = readLine(in); ; line = readLine(in)) {
            if (line == null)
                throw new IOException("message cut off");
            if (line.equals(":"))
                return msg;
            int colon = line.indexOf(':');
            if (colon >= 0) {
                msg.params.put(line.substring(0, colon), unescape(line.substring(colon + 1)));
            } else if (line.startsWith("FileParam@")) {
                int at = line.indexOf('@', 10);
                int len = Integer.parseInt(line.substring(10, at));
                msg.files.put(line.substring(at + 1), readBytes(in, len));
            } else {
                int at = line.indexOf('@');
                msg.blocks.put(line.substring(0, at), readBytes(in, Integer.parseInt(line.substring(at + 1))));
            }
        }
    }

    void write(OutputStream out) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(("EMSG3.0 " + command + " 1.0\n").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, String> e : params.entrySet())
            buf.write((e.getKey() + ":" + escape(e.getValue()) + "\n").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> e : blocks.entrySet()) {
            buf.write((e.getKey() + "@" + e.getValue().length + "\n").getBytes(StandardCharsets.UTF_8));
            buf.write(e.getValue());
        }
        buf.write(":\n".getBytes(StandardCharsets.UTF_8));
        out.write(buf.toByteArray());
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0)
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (c != 0)
                line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in, int len) throws IOException {
        byte[] data = in.readNBytes(len);
        if (data.length != len)
            throw new IOException("block cut off");
        return data;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
