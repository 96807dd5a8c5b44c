/*
 * Part of the stand-in for the MediaGenerator image server: its system monitor port, one
 * message a connection. Logs, fonts, plugins, cache and properties are real files in the work
 * folder. As a licence server stand-in it refuses every licence call.
 */
package stubs.mediagenerator;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

class SystemMonitor {
    private final MediaGenerator mg;
    private final ServerSocket socket;
    private final File credentials;
    private final Thread acceptThread;

    SystemMonitor(MediaGenerator mg, int port) throws IOException {
        this.mg = mg;
        for (String d : new String[] { "logs/user", "fonts", "plugins", "cache", "properties" })
            new File(mg.work, d).mkdirs();
        credentials = new File(mg.work, "credentials");
        if (!credentials.exists())
            Files.writeString(credentials.toPath(), "admin\n" + hash("admin") + "\n");
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(this::accept, "SystemMonitor");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    int getPort() {
        return socket.getLocalPort();
    }

    /** Returns once the port refuses connections: a pending accept can still take one until its thread ends. */
    void stop() throws IOException {
        socket.close();
        try {
            acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                Message msg = Message.read(s.getInputStream());
                Message reply;
                try {
                    reply = handle(msg);
                } catch (Exception e) {
                    reply = new Message(msg.command).put("error", String.valueOf(e.getMessage()));
                }
                mg.log("monitor " + msg.command + (reply.get("error") != null ? " error: " + reply.get("error") : ""));
                reply.write(s.getOutputStream());
            } catch (IOException e) {
                // client went away or socket closed
            }
        }
    }

    private Message handle(Message msg) throws Exception {
        Message reply = new Message(msg.command);
        switch (msg.command) {
        case "StatusService":
            return reply.put("ServiceStatus", running(msg) ? 2 : 1);
        case "ServerStatus":
            return reply.put("VersionParam", "MediaGenerator stand-in, session " + mg.sessionId)
                    .put("UpTime", (System.currentTimeMillis() - mg.started) / 1000).put("ReqCount", mg.reqCount.get())
                    .put("GenCount", mg.genCount.get()).put("ErrCount", mg.errCount.get()).put("NoMediaGenerator", mg.mgenRunning ? 0 : 1);
        case "xxx":
            return reply.put("result", valid(msg) ? "ok" : "denied");
        case "ReadMeText":
            return reply.put("result", "MediaGenerator stand-in, session " + mg.sessionId + ", mapped folders: " + mg.maps.keySet());
        case "GetHostInfo":
            return reply.put("result", InetAddress.getLocalHost().getHostName() + "; " + System.getProperty("os.name") + " "
                    + System.getProperty("os.version") + "; " + Runtime.getRuntime().availableProcessors() + " processors");
        case "LicenseCheck": case "LicenseInstall": case "LicenseUninstall": case "LicenseInfo": case "LicenseEULAText":
        case "LicensedComponentInstall": case "AllComponentRemove":
            throw new IOException("Licence refused: no licence can be granted");
        default:
            break;
        }
        if (!valid(msg))
            throw new IOException("Invalid credentials");
        switch (msg.command) {
        case "StartService": case "StopService": case "RestartService":
            boolean on = !msg.command.equals("StopService");
            if (msg.get("ServiceName", "").equals("_MGEN_"))
                mg.mgenRunning = on;
            else
                mg.webRunning = on;
            return reply;
        case "xx1":
            Files.writeString(credentials.toPath(), msg.get("yy1") + "\n" + hash(msg.get("zz1")) + "\n");
            return reply;
        case "CheckPath":
            return reply.put("result", checkPath(msg.get("PathParam", ""), msg.get("PathModesParam", "")));
        case "KillProcess":
            return reply.put("result", "Process " + msg.get("ProcId") + " was not started by the MediaGenerator");
        case "FontList": {
            StringBuilder sb = new StringBuilder();
            for (File f : files(new File(mg.work, "fonts"))) {
                try {
                    sb.append(f.getName()).append("\r\n").append(Font.createFont(Font.TRUETYPE_FONT, f).getFontName()).append("\r\n");
                } catch (Exception e) {
                    // not a font
                }
            }
            return reply.block("FontListParam", sb.toString());
        }
        case "PluginList": {
            StringBuilder sb = new StringBuilder();
            for (File d : files(new File(mg.work, "plugins"))) {
                List<String> names = new ArrayList<>();
                for (File f : files(d))
                    names.add(f.getName());
                if (d.isDirectory() && !names.isEmpty())
                    sb.append(d.getName()).append("\r\n").append(String.join("|", names)).append("\r\n");
            }
            return reply.block("PluginListParam", sb.toString());
        }
        case "LogFileList": {
            StringBuilder sb = new StringBuilder();
            for (File f : files(logDir(msg)))
                if (f.isFile())
                    sb.append(f.getName()).append('\n').append(f.length()).append('\n').append(f.lastModified() / 1000).append('\n');
            return reply.block("LogFileListParam", sb.toString());
        }
        case "GetLogFile": {
            byte[] data = Files.readAllBytes(new File(logDir(msg), new File(msg.get("LogName", "")).getName()).toPath());
            int tail = msg.getInt("LogOffset", 0);
            boolean partial = tail > 0 && tail < data.length;
            if (partial)
                data = Arrays.copyOfRange(data, data.length - tail, data.length);
            return reply.put("LogIsPartial", partial ? 1 : 0).block("LogFileParam", data);
        }
        case "ClearLogFile":
            Files.write(new File(logDir(msg), new File(msg.get("LogName", "")).getName()).toPath(), new byte[0]);
            return reply;
        case "ListProperties":
            return reply.block("PropListParam", listProperties(msg));
        case "SetProperties":
            setProperties(msg);
            return reply;
        case "ClearCache": {
            List<File> old = oldCacheFiles(msg.getInt("ClearCacheParam", 0));
            for (File f : old)
                f.delete();
            return reply.put("ClearCacheCountParam", old.size());
        }
        case "PreviewClearCache": {
            StringBuilder sb = new StringBuilder();
            for (File f : oldCacheFiles(msg.getInt("PreviewClearCacheParam", 0)))
                sb.append(f.getName()).append('\n');
            return reply.block("PreviewClearCacheListParam", sb.toString());
        }
        case "CheckDependencies": {
            List<String> deps = new ArrayList<>();
            for (File f : files(new File(mg.work, "cache")))
                if (f.getName().endsWith(".dep"))
                    deps.addAll(Files.readAllLines(f.toPath()));
            return reply.put("CheckDependenciesCountParam", missing(deps).size());
        }
        case "CheckDependendentFiles": {
            List<String> missing = missing(Arrays.asList(msg.get("CheckDependentFileList", "").split(";")));
            return reply.put("CheckDependentFileList", String.join(";", missing)).put("CheckDependenciesCountParam", missing.size());
        }
        default:
            throw new IOException("Unknown command " + msg.command);
        }
    }

    private boolean running(Message msg) {
        return msg.get("ServiceName", "").equals("_MGEN_") ? mg.mgenRunning : mg.webRunning;
    }

    private boolean valid(Message msg) throws IOException {
        List<String> lines = Files.readAllLines(credentials.toPath());
        return lines.get(0).equals(msg.get("yyy")) && lines.get(1).equals(msg.get("zzz"));
    }

    /** The client's password hash: Adler-32 then CRC-32 of the UTF-8 bytes, ten digits each. */
    static String hash(String password) {
        byte[] b = password.getBytes(StandardCharsets.UTF_8);
        Adler32 adler = new Adler32();
        adler.update(b);
        CRC32 crc = new CRC32();
        crc.update(b);
        return String.format("%010d%010d", adler.getValue() % 10000000000L, crc.getValue() % 10000000000L);
    }

    private String checkPath(String path, String modes) {
        File f = mg.resolve(path);
        if (f == null)
            f = new File(path);
        if (!f.exists())
            return path + " does not exist";
        if (modes.contains("r") && !f.canRead())
            return path + " is not readable";
        if (modes.contains("w") && !f.canWrite())
            return path + " is not writable";
        return "ok";
    }

    private File logDir(Message msg) {
        return new File(mg.work, msg.getInt("LogScope", 1) == 1 ? "logs" : "logs/user");
    }

    private static File[] files(File dir) {
        File[] list = dir.listFiles();
        if (list == null)
            return new File[0];
        Arrays.sort(list);
        return list;
    }

    private File propertiesFile(Message msg) {
        return new File(mg.work, "properties/" + (msg.getInt("PropertiesScope", 1) == 1 ? "global" : "local") + ".properties");
    }

    private Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.exists())
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        return p;
    }

    /** Five quoted lines a property: label, type, help, key, value. */
    private String listProperties(Message msg) throws IOException {
        Properties p = load(propertiesFile(msg));
        String prefix = msg.get("PropertiesSpec", "");
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            if (!key.startsWith(prefix))
                continue;
            String value = p.getProperty(key);
            String type = value.matches("-?\\d+") ? "int" : value.matches("(?i)true|false") ? "boolean" : "string";
            for (String s : new String[] { key, type, "", key, value })
                sb.append('"').append(s).append("\"\n");
        }
        return sb.toString();
    }

    /** Sets the given keys; new keys only with PropertiesAddOK. */
    private void setProperties(Message msg) throws IOException {
        File f = propertiesFile(msg);
        Properties p = load(f);
        Properties changes = new Properties();
        changes.load(new StringReader(new String(msg.blocks.getOrDefault("Properties", new byte[0]), StandardCharsets.UTF_8)));
        for (String key : changes.stringPropertyNames()) {
            if (!p.containsKey(key) && !msg.flag("PropertiesAddOK"))
                throw new IOException("Unknown property " + key);
            p.setProperty(key, changes.getProperty(key));
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    private List<File> oldCacheFiles(int ageSeconds) {
        List<File> old = new ArrayList<>();
        long limit = System.currentTimeMillis() - ageSeconds * 1000L;
        for (File f : files(new File(mg.work, "cache")))
            if (f.isFile() && !f.getName().endsWith(".dep") && f.lastModified() <= limit)
                old.add(f);
        return old;
    }

    /** Paths are mapped (name:/x, temp:/x) or relative to the work folder. */
    private List<String> missing(List<String> paths) {
        List<String> missing = new ArrayList<>();
        for (String path : paths) {
            if (path.isBlank())
                continue;
            File f = mg.resolve(path);
            if (!(f != null ? f : new File(mg.work, path)).exists())
                missing.add(path);
        }
        return missing;
    }
}
