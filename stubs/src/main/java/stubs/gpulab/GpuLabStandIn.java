package stubs.gpulab;
// Stand-in for the GPULab job service REST API (an outside server): see the class comment.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a GPULab deployment, for tests and local runs of the automated tester's TestGPULab. It answers the
 * three read calls that test makes, over plain HTTP on loopback, from an in-memory inventory of one cluster with
 * slaves (each with a number of GPUs and CPUs, some in use) and a list of jobs:
 * GET gpulab/api/v2.0/clusters (per cluster the totals and free counts summed over its slaves),
 * GET gpulab/api/v2.0/slaves, and GET gpulab/api/v2.0/jobs?max_hours=..&amp;max_count=.. (at most max_count jobs).
 * <p>
 * Start: {@code java stubs.gpulab.GpuLabStandIn [port] [slaves] [gpus-per-slave] [jobs]} (port 0 = free port;
 * defaults 0, 2, 4, 3). Base URL to configure: {@code http://127.0.0.1:<port>/}.
 */
public class GpuLabStandIn implements AutoCloseable {
    public static final String CLUSTER_ID = "1";
    public static final String VERSION = "standin-2.0";
    private static final int CPUS_PER_SLAVE = 16;

    private final HttpServer server;
    private final int slaveCount;
    private final int gpusPerSlave;
    private final int jobCount;

    public GpuLabStandIn(int port, int slaveCount, int gpusPerSlave, int jobCount) throws IOException {
        this.slaveCount = slaveCount;
        this.gpusPerSlave = gpusPerSlave;
        this.jobCount = jobCount;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gpulab/api/v2.0/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** GPUs in use on slave i: one job's GPU on every other slave. */
    private int gpusInUse(int i) {
        return i % 2 == 0 && gpusPerSlave > 0 ? 1 : 0;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("GET")) {
                reply(ex, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            final String path = ex.getRequestURI().getPath().substring("/gpulab/api/v2.0/".length());
            switch (path) {
                case "clusters":
                    reply(ex, 200, clusters());
                    break;
                case "slaves":
                    reply(ex, 200, slaves());
                    break;
                case "jobs":
                    reply(ex, 200, jobs(query(ex.getRequestURI().getRawQuery())));
                    break;
                default:
                    reply(ex, 404, "{\"error\":\"not found: " + path + "\"}");
            }
        } finally {
            ex.close();
        }
    }

    private String clusters() {
        int gpuInUse = 0;
        for (int i = 0; i < slaveCount; i++)
            gpuInUse += gpusInUse(i);
        return "[{\"cluster_id\":\"" + CLUSTER_ID + "\",\"comment\":\"stand-in cluster\""
                + ",\"cpu_available\":" + (slaveCount * CPUS_PER_SLAVE - gpuInUse) + ",\"cpu_count\":" + slaveCount * CPUS_PER_SLAVE
                + ",\"gpu_available\":" + (slaveCount * gpusPerSlave - gpuInUse) + ",\"gpu_count\":" + slaveCount * gpusPerSlave
                + ",\"gpu_models\":[\"Stand-in GPU\"],\"slave_count\":" + slaveCount + ",\"version\":\"" + VERSION + "\"}]";
    }

    private String slaves() {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < slaveCount; i++) {
            res.add("{\"version\":\"" + VERSION + "\",\"slave_hostname\":\"slave" + i + ".standin.test\",\"cluster_id\":\"" + CLUSTER_ID + "\""
                    + ",\"gpu_models\":[\"Stand-in GPU\"],\"cpu_models\":[\"Stand-in CPU\"],\"worker_count\":\"" + gpusPerSlave + "\""
                    + ",\"system_memory_mb\":\"65536\",\"gpu_count\":" + gpusPerSlave + ",\"cpu_count\":" + CPUS_PER_SLAVE
                    + ",\"worker_inuse\":" + gpusInUse(i) + ",\"system_memory_inuse_mb\":" + 1024 * gpusInUse(i)
                    + ",\"gpu_inuse\":" + gpusInUse(i) + ",\"cpu_inuse\":" + gpusInUse(i) + ",\"cuda_version_full\":\"11.0\"}");
        }
        return "[" + String.join(",", res) + "]";
    }

    private String jobs(Map<String, String> query) {
        int max = jobCount;
        try {
            if (query.containsKey("max_count"))
                max = Math.min(max, Integer.parseInt(query.get("max_count")));
        } catch (NumberFormatException e) {
            //ignore: all jobs
        }
        List<String> res = new ArrayList<>();
        for (int i = 0; i < max; i++)
            res.add("{\"uuid\":\"job-" + i + "\",\"name\":\"job" + i + "\",\"project\":\"standinproject\",\"username\":\"tester\""
                    + ",\"state\":\"" + (i < slaveCount ? "RUNNING" : "FINISHED") + "\",\"version\":\"" + VERSION + "\"}");
        return "[" + String.join(",", res) + "]";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> res = new LinkedHashMap<>();
        if (rawQuery == null)
            return res;
        for (String p : rawQuery.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0)
                res.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return res;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        GpuLabStandIn s = new GpuLabStandIn(port, args.length > 1 ? Integer.parseInt(args[1]) : 2,
                args.length > 2 ? Integer.parseInt(args[2]) : 4, args.length > 3 ? Integer.parseInt(args[3]) : 3);
        System.out.println("GPULab stand-in at " + s.getBaseUrl());
    }
}
