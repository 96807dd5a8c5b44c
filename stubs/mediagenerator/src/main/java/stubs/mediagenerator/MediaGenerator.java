/*
 * Stand-in for the MediaGenerator image server and its system monitor: a host program that
 * cannot be had here. It plays the server so that the project's own client code runs; nothing
 * of the server is rebuilt beyond what the client asks for. "Processing" an image copies its
 * bytes. Start: MediaGenerator PORT MONITORPORT WORKDIR [name=dir ...]
 */
package stubs.mediagenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MediaGenerator {
    private static final AtomicLong NEXT_SESSION = new AtomicLong(System.currentTimeMillis() % 1000000000L * 10);

    final File work;
    final Map<String, File> maps;
    final long sessionId = NEXT_SESSION.incrementAndGet();
    final long started = System.currentTimeMillis();
    final AtomicInteger reqCount = new AtomicInteger(), errCount = new AtomicInteger(), genCount = new AtomicInteger();
    volatile boolean mgenRunning = true, webRunning = true;
    /** Milliseconds each processImage job takes, so that a batch can be seen executing. */
    private volatile int jobDelay;

    private final ServerSocket requestSocket;
    private final SystemMonitor monitor;
    private final Thread acceptThread;
    private final Map<Integer, Batch> batches = new ConcurrentHashMap<>();
    private final AtomicInteger nextBatch = new AtomicInteger();
    private final ExecutorService jobQueue = Executors.newSingleThreadExecutor();
    private final Map<String, HotFolder> hotFolders = new ConcurrentHashMap<>();
    private final ScheduledExecutorService hotFolderTimer = Executors.newSingleThreadScheduledExecutor();
    private final Map<Integer, Conn> conns = new ConcurrentHashMap<>();
    private final AtomicInteger nextConn = new AtomicInteger();

    /** Port 0 takes a free port; maps names the folders that name:/ paths stand for. */
    public MediaGenerator(int port, int monitorPort, File work, Map<String, File> maps) throws IOException {
        this.work = work;
        this.maps = maps;
        new File(work, "temp").mkdirs();
        new File(work, "logs").mkdirs();
        String ip = InetAddress.getLocalHost().getHostAddress();
        for (Map.Entry<String, File> e : maps.entrySet()) {
            File marker = new File(e.getValue(), ".mgvfs/s_" + ip + ".vfs");
            marker.getParentFile().mkdirs();
            Files.writeString(marker.toPath(), sessionId + "," + e.getKey());
        }
        requestSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        monitor = new SystemMonitor(this, monitorPort);
        acceptThread = new Thread(this::accept, "MediaGenerator");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("started, session " + sessionId);
    }

    public int getPort() {
        return requestSocket.getLocalPort();
    }

    public int getMonitorPort() {
        return monitor.getPort();
    }

    /** How long each processImage job takes from now on, in milliseconds. */
    public void setJobDelay(int ms) {
        jobDelay = ms;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void stop() throws IOException {
        requestSocket.close();
        try {
            acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        monitor.stop();
        jobQueue.shutdownNow();
        hotFolderTimer.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: MediaGenerator PORT MONITORPORT WORKDIR [name=dir ...]");
            System.exit(2);
        }
        Map<String, File> maps = new LinkedHashMap<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            maps.put(args[i].substring(0, eq), new File(args[i].substring(eq + 1)).getCanonicalFile());
        }
        MediaGenerator mg = new MediaGenerator(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]), maps);
        System.out.println("MediaGenerator stand-in on port " + mg.getPort() + ", system monitor on " + mg.getMonitorPort()
                + ", session " + mg.sessionId);
        Thread.currentThread().join();
    }

    // ---- connections ----

    private void accept() {
        while (!requestSocket.isClosed()) {
            try {
                Socket s = requestSocket.accept();
                Thread t = new Thread(() -> serve(s), "MediaGenerator connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // socket closed
            }
        }
    }

    /** One connection carries many requests in turn. */
    private void serve(Socket s) {
        Conn conn = new Conn(nextConn.incrementAndGet());
        conns.put(conn.id, conn);
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            Message msg;
            while ((msg = Message.read(in)) != null) {
                if (msg.command.equals("OpenPersistentSocket") || msg.command.equals("ClosePersistentSocket"))
                    continue;
                conn.busy = true;
                conn.executions++;
                conn.lastMessage = System.currentTimeMillis();
                conn.clientType = msg.get("client", "");
                reqCount.incrementAndGet();
                Message reply;
                try {
                    reply = handle(msg);
                } catch (Exception e) {
                    errCount.incrementAndGet();
                    reply = new Message(msg.command).put("error", String.valueOf(e.getMessage()));
                }
                log(msg.command + " " + conn.clientType + (reply.get("error") != null ? " error: " + reply.get("error") : ""));
                reply.write(out);
                conn.busy = false;
            }
        } catch (IOException e) {
            // client went away
        } finally {
            conns.remove(conn.id);
        }
    }

    private Message handle(Message msg) throws Exception {
        Message reply = new Message(msg.command);
        switch (msg.command) {
        case "Ping":
            return reply.put("SessionId", sessionId);
        case "StartBatch": {
            Batch b = new Batch(nextBatch.incrementAndGet(), msg.get("BatchNameParam", ""));
            batches.put(b.id, b);
            return reply.put("BatchIdParam", b.id).put("SessionId", sessionId);
        }
        case "BatchErrorJob":
        case "BatchJob": {
            Batch b = batch(msg);
            Map<String, String> p = scriptParams(msg);
            if (msg.command.equals("BatchErrorJob")) {
                runScript(p, msg, b);
                return reply;
            }
            Job job;
            synchronized (b) {
                job = new Job(b.jobs.size(), p, msg);
                b.jobs.add(job);
            }
            jobQueue.submit(() -> runJob(b, job));
            return reply;
        }
        case "BatchInfo":
            batch(msg).info = msg.get("BatchInfoParam", "");
            return reply;
        case "EndBatch":
            batch(msg).open = false;
            return reply;
        case "BatchStatus":
            return batchStatus(reply, batches.get(msg.getInt("BatchIdParam", 0)), msg.getInt("BatchStatusFlagsParam", 0));
        case "BatchesExecuting": {
            List<String> executing = new ArrayList<>(), completed = new ArrayList<>();
            for (Batch b : batches.values())
                (b.executing() ? executing : completed).add(String.valueOf(b.id));
            return reply.put("BatchesExecuting", String.join(",", executing)).put("BatchesCompleted", String.join(",", completed));
        }
        case "ForgetBatch":
            batches.remove(msg.getInt("BatchIdParam", 0));
            return reply;
        case "BatchAbort": {
            Batch b = batches.get(msg.getInt("BatchIdParam", 0));
            if (b != null && b.name.equals(msg.get("BatchNameParam", "")))
                abort(b);
            return reply;
        }
        case "GetFile":
            return getFile(reply, msg);
        case "ParsedMRL": {
            Map<String, String> p = scriptParams(msg);
            String result = runScript(p, msg, null);
            if (result != null) {
                reply.put("HttpHeaders", "Content-Type: text/xml");
                reply.block("ResponseData", result);
            }
            return reply;
        }
        case "HotFolder":
            return hotFolder(reply, msg);
        case "GetMgenStatus":
            return mgenStatus(reply, msg.getInt("MgenStatusFlags", 0));
        default:
            throw new IOException("Unknown command " + msg.command);
        }
    }

    private Batch batch(Message msg) throws IOException {
        Batch b = batches.get(msg.getInt("BatchIdParam", 0));
        if (b == null)
            throw new IOException("Unknown batch " + msg.get("BatchIdParam"));
        return b;
    }

    // ---- batches ----

    static class Batch {
        final int id;
        final String name;
        String info = "";
        String requestDir;
        volatile boolean open = true, aborted, stopped;
        final List<Job> jobs = new ArrayList<>();

        Batch(int id, String name) {
            this.id = id;
            this.name = name;
        }

        synchronized boolean executing() {
            if (open)
                return true;
            for (Job j : jobs)
                if (!j.done)
                    return true;
            return false;
        }
    }

    static class Job {
        final int index;
        final Map<String, String> params;
        final Message msg;
        volatile boolean done, running;
        volatile String error;

        Job(int index, Map<String, String> params, Message msg) {
            this.index = index;
            this.params = params;
            this.msg = msg;
        }
    }

    private void runJob(Batch b, Job job) {
        if (job.done)
            return;
        job.running = true;
        try {
            if ("processImage".equals(job.params.get("f")) && jobDelay > 0)
                Thread.sleep(jobDelay);
            if (job.done)
                return;
            if (b.stopped && "processImage".equals(job.params.get("f"))) {
                job.error = "Batch stopped after an earlier error";
                appendResult(job.params.get("_requestDir"), "<Job id=\"" + job.params.get("_jobId") + "\">" + el("Error", job.error) + "</Job>");
            } else {
                runScript(job.params, job.msg, b);
                job.error = lastError.get();
            }
        } catch (Exception e) {
            job.error = String.valueOf(e.getMessage());
        } finally {
            if (job.error != null) {
                errCount.incrementAndGet();
                if (job.params.containsKey("_stopOnError"))
                    b.stopped = true;
            }
            job.running = false;
            job.done = true;
        }
    }

    private void abort(Batch b) throws IOException {
        b.aborted = true;
        for (Job j : b.jobs) {
            if (!j.done && !j.running) {
                j.done = true;
                j.error = "aborted";
                if ("processImage".equals(j.params.get("f")))
                    appendResult(j.params.get("_requestDir"), "<Job id=\"" + j.params.get("_jobId") + "\">" + el("Error", "aborted") + "</Job>");
            }
        }
    }

    private Message batchStatus(Message reply, Batch b, int flags) {
        if (b == null)
            return reply.put("JobStatusFlags", 0);
        synchronized (b) {
            boolean executing = b.executing();
            int status = (executing ? 1 : 4) | (b.open ? 2 : 0) | (b.aborted ? 8 : 0);
            List<String> list = new ArrayList<>(), errors = new ArrayList<>(), running = new ArrayList<>();
            int ok = 0, bad = 0;
            for (Job j : b.jobs) {
                list.add(!j.done ? "0" : j.error == null ? "1" : "-1");
                if (j.done && j.error == null)
                    ok++;
                if (j.done && j.error != null) {
                    bad++;
                    errors.add(j.error);
                }
                if (!j.done)
                    running.add("job " + j.index + ": " + (j.running ? "running" : "waiting"));
            }
            reply.put("JobStatusFlags", status).put("BatchNameParam", b.name).put("BatchInfoParam", b.info)
                    .put("JobsSubmitted", b.jobs.size()).put("JobsSucceeded", ok).put("JobsErrored", bad)
                    .put("BatchJobList", String.join(",", list));
            if ((flags & 1) != 0 || ((flags & 2) != 0 && !executing))
                reply.block("BatchJobErrors", stringList(errors));
            if ((flags & 8) != 0)
                reply.block("BatchJobExecutingStatus", stringList(running));
        }
        return reply;
    }

    /** A 2-byte count, then each string with a 2-byte length. */
    private static byte[] stringList(List<String> strings) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(strings.size() >> 8);
        buf.write(strings.size());
        for (String s : strings) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            buf.write(b.length >> 8);
            buf.write(b.length);
            buf.write(b, 0, b.length);
        }
        return buf.toByteArray();
    }

    // ---- files ----

    /** temp:/X lives under the work folder, name:/X under the mapped folder name. */
    File resolve(String path) {
        int colon = path.indexOf(':');
        if (colon <= 0)
            return null;
        String scheme = path.substring(0, colon), rest = path.substring(colon + 1);
        File root = scheme.equals("temp") ? new File(work, "temp") : maps.get(scheme);
        return root == null ? null : new File(root, rest);
    }

    private Message getFile(Message reply, Message msg) throws IOException {
        String path = msg.get("FilePathParam", "");
        File f = resolve(path);
        if (f == null && msg.get("BatchIdParam") != null)
            f = new File(work, "batches/" + msg.get("BatchIdParam") + "/" + path);
        if (f == null || !f.isFile())
            return reply.put("FileFoundParam", 0);
        byte[] data = Files.readAllBytes(f.toPath());
        int offset = Math.min(Math.max(msg.getInt("FileOffsetParam", 0), 0), data.length);
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".txt") || name.endsWith(".log") ? "text/plain"
                : java.net.URLConnection.guessContentTypeFromName(name);
        reply.put("FileFoundParam", 1).put("HttpHeaders", "Content-Type: " + (type == null ? "application/octet-stream" : type));
        return reply.block("ResponseData", java.util.Arrays.copyOfRange(data, offset, data.length));
    }

    // ---- scripts ----

    /** The url's query: f names the function, the rest are its parameters. */
    private static Map<String, String> scriptParams(Message msg) throws IOException {
        String url = msg.get("url");
        if (url == null)
            throw new IOException("no url in request");
        Map<String, String> p = new HashMap<>();
        int q = url.indexOf('?');
        p.put("script", URLDecoder.decode(url.substring("/mgen/".length(), q < 0 ? url.length() : q), StandardCharsets.UTF_8));
        if (q >= 0)
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return p;
    }

    private final ThreadLocal<String> lastError = new ThreadLocal<>();

    /** Runs a script function; returns the result fragment it appended, if any. */
    private String runScript(Map<String, String> p, Message msg, Batch b) throws IOException {
        lastError.set(null);
        String f = p.get("f"), dir = p.get("_requestDir");
        switch (f) {
        case "scriptError":
            b.requestDir = dir;
            appendResult(dir, "");
            return null;
        case "prejob":
            return result(dir, "-1", prejob(p, msg, dir));
        case "processImage":
            return result(dir, p.get("_jobId"), processImage(p, msg));
        case "postjob":
            return result(dir, "-2", postjob(p, dir));
        case "cleanup":
            deleteTree(resolve(dir));
            return null;
        case "abortJobs":
            for (Batch each : batches.values())
                if (dir.equals(each.requestDir))
                    abort(each);
            return null;
        default:
            throw new IOException("Unknown function " + f + " in script " + p.get("script"));
        }
    }

    private String result(String dir, String id, Map<String, String> fields) throws IOException {
        StringBuilder sb = new StringBuilder("<Job id=\"" + id + "\">");
        for (Map.Entry<String, String> e : fields.entrySet())
            sb.append(el(e.getKey(), e.getValue()));
        sb.append("</Job>");
        lastError.set(fields.get("Error"));
        appendResult(dir, sb.toString());
        return sb.toString();
    }

    private Map<String, String> prejob(Map<String, String> p, Message msg, String dir) throws IOException {
        Map<String, String> r = new LinkedHashMap<>();
        File aux = new File(resolve(dir), "aux");
        aux.mkdirs();
        List<String> kept = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().startsWith("_auxFile_"))
                continue;
            byte[] data = msg.files.get(e.getValue());
            if (data == null) {
                File f = resolve(e.getValue());
                data = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            }
            if (data == null) {
                r.put("Error", "Aux file " + e.getValue() + " not found");
                return r;
            }
            if (e.getKey().equals("_auxFile_script") && data.length == 0) {
                r.put("Error", "The request has an empty script");
                return r;
            }
            Files.write(new File(aux, e.getKey().substring(9)).toPath(), data);
            kept.add(e.getKey().substring(9));
        }
        kept.sort(null);
        r.put("Debug", "aux files: " + String.join(", ", kept));
        return r;
    }

    private Map<String, String> processImage(Map<String, String> p, Message msg) throws IOException {
        Map<String, String> r = new LinkedHashMap<>();
        String src = p.get("_sourceFile");
        byte[] data = msg.files.get(src);
        if (data == null) {
            File f = src == null ? null : resolve(src);
            if (f == null || !f.isFile()) {
                r.put("Error", "Source file " + src + " not found");
                return r;
            }
            data = Files.readAllBytes(f.toPath());
        }
        if (data.length == 0) {
            r.put("Error", "Source file " + src + " is empty");
            return r;
        }
        String out = p.containsKey("_destPath") ? p.get("_destPath") : p.get("_requestDir") + "/" + p.get("_destFile");
        File dest = resolve(out);
        if (dest == null) {
            r.put("Error", "Cannot write " + out);
            return r;
        }
        if (!p.containsKey("_preflight")) {
            if (dest.exists())
                r.put("Warnings", "Replaced the existing " + dest.getName());
            dest.getParentFile().mkdirs();
            Files.write(dest.toPath(), data);
            genCount.incrementAndGet();
        }
        r.put("Output", out);
        r.put("Debug", (p.containsKey("_preflight") ? "preflight: would copy " : "copied ") + data.length + " bytes to "
                + out + " with " + p.getOrDefault("_destParams", ""));
        return r;
    }

    /** Zips the request's outputs, and reports the deliveries. */
    private Map<String, String> postjob(Map<String, String> p, String dir) throws IOException {
        Map<String, String> r = new LinkedHashMap<>();
        List<String> delivered = new ArrayList<>();
        String zip = p.containsKey("_zipPath") ? p.get("_zipPath") : p.containsKey("_zipFile") ? dir + "/" + p.get("_zipFile") : null;
        if (zip != null) {
            if (!zip.toLowerCase().endsWith(".zip"))
                zip += "/results.zip";
            File zipFile = resolve(zip);
            zipFile.getParentFile().mkdirs();
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                for (String output : outputs(dir)) {
                    File f = resolve(output);
                    if (f != null && f.isFile() && !f.equals(zipFile)) {
                        zos.putNextEntry(new ZipEntry(f.getName()));
                        zos.write(Files.readAllBytes(f.toPath()));
                        zos.closeEntry();
                    }
                }
            }
            r.put("Output", zip);
        }
        for (int i = 0; p.containsKey("_sendresults_" + i) || p.containsKey("_notify_" + i); i++) {
            if (p.containsKey("_sendresults_" + i))
                delivered.add("results sent to " + p.get("_sendresults_" + i));
            else
                delivered.add("notice sent to " + p.get("_notify_" + i));
        }
        if (p.containsKey("_ftp"))
            delivered.add("results sent to " + p.get("_ftp").replaceAll("//[^@/]*@", "//"));
        if (!delivered.isEmpty())
            r.put("Status", String.join(", ", delivered));
        return r;
    }

    /** The Output paths recorded so far in a request's results. */
    private List<String> outputs(String dir) throws IOException {
        List<String> list = new ArrayList<>();
        File results = new File(resolve(dir), "results.xml");
        if (results.isFile()) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<Output>([^<]*)</Output>").matcher(Files.readString(results.toPath()));
            while (m.find())
                list.add(unescape(m.group(1)));
        }
        return list;
    }

    /** Results are bare fragments appended to results.xml in the request folder. */
    synchronized void appendResult(String dir, String fragment) throws IOException {
        File d = resolve(dir);
        if (d == null)
            throw new IOException("Cannot write results to " + dir);
        d.mkdirs();
        Files.writeString(new File(d, "results.xml").toPath(), fragment, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static String el(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    static void deleteTree(File f) throws IOException {
        if (f == null || !f.exists())
            return;
        try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }

    // ---- hot folders ----

    class HotFolder {
        final File dir, dest;
        final String destVfs, ext, requestDir;
        final boolean keep;
        final Set<String> seen = new HashSet<>();
        final Map<String, Long> sizes = new HashMap<>();
        int group;
        java.util.concurrent.ScheduledFuture<?> task;

        HotFolder(Message msg) {
            dir = resolve(msg.get("_hotFolderDir", ""));
            destVfs = msg.get("_hotFolderDest", "");
            dest = resolve(destVfs);
            String e = msg.get("_destExt");
            ext = e == null ? null : e.startsWith(".") ? e.substring(1) : e;
            keep = "true".equals(msg.get("_keepOriginals"));
            requestDir = msg.get("_init_param__requestDir");
        }

        /** A file is taken once its size stays the same between two looks. */
        synchronized void scan() {
            File[] files = dir.listFiles();
            if (files == null)
                return;
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (!f.isFile() || f.getName().startsWith(".") || seen.contains(f.getName()))
                    continue;
                Long before = sizes.put(f.getName(), f.length());
                if (before == null || before != f.length())
                    continue;
                seen.add(f.getName());
                try {
                    process(f, ++group);
                } catch (IOException e) {
                    errCount.incrementAndGet();
                }
            }
        }

        private void process(File f, int id) throws IOException {
            String name = f.getName();
            if (ext != null)
                name = (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + "." + ext;
            byte[] data = Files.readAllBytes(f.toPath());
            StringBuilder sb = new StringBuilder("<Job id=\"" + id + "\">" + el("Output", destVfs + "/" + name));
            if (data.length == 0) {
                sb.append(el("Error", "Source file " + f.getName() + " is empty"));
                errCount.incrementAndGet();
            } else {
                Files.write(new File(dest, name).toPath(), data);
                genCount.incrementAndGet();
            }
            appendResult(requestDir, sb.append(el("GroupID", String.valueOf(id))).append("</Job>").toString());
            if (!keep)
                f.delete();
        }
    }

    private Message hotFolder(Message reply, Message msg) throws IOException {
        String key = msg.get("_hotFolderDir") + "|" + msg.get("_batchNumber") + "|" + msg.get("_clientId");
        switch (msg.get("SubCommand", "")) {
        case "Register": {
            HotFolder hf = new HotFolder(msg);
            if (hf.dir == null || !hf.dir.isDirectory() || hf.dest == null || !hf.dest.isDirectory())
                throw new IOException("Hot folder paths must be mapped folders");
            appendResult(hf.requestDir, "");
            hf.task = hotFolderTimer.scheduleWithFixedDelay(hf::scan, 0, 250, TimeUnit.MILLISECONDS);
            hotFolders.put(key, hf);
            return reply.put("Status", "Alive");
        }
        case "Status":
            return reply.put("Status", hotFolders.containsKey(key) ? "Alive" : "Stopped");
        case "Unregister": {
            HotFolder hf = hotFolders.remove(key);
            if (hf == null)
                return reply.put("Status", "Stopped");
            hf.task.cancel(false);
            appendResult(hf.requestDir, el("Status", "stopped"));
            return reply.put("Status", "Stopped");
        }
        default:
            throw new IOException("Unknown hot folder command " + msg.get("SubCommand"));
        }
    }

    // ---- status ----

    static class Conn {
        final int id;
        final long started = System.currentTimeMillis();
        volatile long lastMessage = started;
        volatile int executions;
        volatile boolean busy;
        volatile String clientType = "";

        Conn(int id) {
            this.id = id;
        }
    }

    private Message mgenStatus(Message reply, int flags) {
        long now = System.currentTimeMillis();
        reply.put("SessionId", sessionId).put("UpTime", (now - started) / 1000.0).put("CurrentTime", now / 1000)
                .put("ReqCount", reqCount.get()).put("ErrCount", errCount.get()).put("GenCount", genCount.get());
        List<Conn> list = new ArrayList<>(conns.values());
        list.sort(Comparator.comparingInt(c -> c.id));
        if ((flags & 8) != 0) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            putInt(buf, 0x00020000, 4);
            putInt(buf, list.size(), 2);
            for (Conn c : list) {
                for (long v : new long[] { c.id, c.executions, 5, (now - c.started) / 1000, 0, (now - c.lastMessage) / 1000 })
                    putInt(buf, v, 4);
                for (String s : new String[] { c.busy ? "busy" : "idle", c.clientType }) {
                    byte[] b = s.getBytes(StandardCharsets.UTF_8);
                    putInt(buf, b.length, 2);
                    buf.write(b, 0, b.length);
                }
            }
            reply.block("ThreadStatus", buf.toByteArray());
        }
        if ((flags & 0x20) != 0) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            List<Conn> idle = new ArrayList<>();
            for (Conn c : list)
                if (!c.busy)
                    idle.add(c);
            putInt(buf, idle.size(), 2);
            for (Conn c : idle)
                putInt(buf, c.id, 4);
            reply.block("ThreadAvail", buf.toByteArray());
        }
        return reply;
    }

    /** Big-endian, in the given number of bytes. */
    private static void putInt(ByteArrayOutputStream buf, long v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--)
            buf.write((int) (v >> (8 * i)));
    }

    synchronized void log(String line) {
        try {
            Files.writeString(new File(work, "logs/MediaGenerator.log").toPath(), new java.util.Date() + " " + line + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // the log is best effort
        }
    }
}
