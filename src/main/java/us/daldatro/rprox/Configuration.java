/*
 * Holds every setting the proxy and DNS services read through Main.config, each with a default so
 * a new instance works when nothing is stored. Main looks it up in the file store by the @Key
 * version field and saves it back on shutdown.
 */
package us.daldatro.rprox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.daldatro.v1.util1.database.annotations.Key;

public class Configuration {
    @Key
    public String version = "v1.0";

    public HashMap<String, String> routes = new HashMap<>();

    public Integer port = 443;

    public Mode mode = Mode.PASSTHROUGH;

    public String sdf = "yyyyMMdd_HHmmss";

    public Integer logMax = 100000;

    public Boolean consoleLog = true;

    /**
     * Manual DNS Routes
     */
    public HashMap<String, String> DNSroutes = new HashMap<>();

    public Integer DNStimeout = 5;

    public List<String> enabledModules = new ArrayList<String>()
    {{
        add(Modules.PROXY.name());
        add(Modules.DNS.name());
    }};

    public String defaultProxyError = "http://localhost:8080";

    public String defaultDNSError = "8.8.8.8";

    /**
     * Upstream DNS server (e.g., "8.8.8.8")
     */
    public String upstreamDNS = "8.8.8.8";

    /**
     * Port for DNS server to listen on (default is 53)
     */
    public int dnsPort = 53;

    /**
     * certPaths and keyPaths pair up by the same map key. Main recomputes certValid from them at
     * startup.
     */
    public HashMap<String, String> certPaths = new HashMap<>();
    public HashMap<String, String> keyPaths = new HashMap<>();
    public Boolean certValid = false;

    /**
     * Builds a new SimpleDateFormat from the sdf pattern on each call, so the DNS thread and the
     * main thread never share one formatter instance.
     */
    public SimpleDateFormat getSDF()
    {
        return new SimpleDateFormat(sdf);
    }

    public Integer bufferSize = 8192;

}
