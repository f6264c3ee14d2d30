/*
 * Starts the services in headless mode. It loads or creates the Configuration, registers a LogFile
 * per module in the shared modulesLogs map, and checks the certificate and key files. It then runs
 * the DNS server on its own thread and creates the reverse proxy only when the certificates are
 * valid. DNSServer reads the static config and modulesLogs, so config must be assigned before a
 * DNSServer is constructed. A JVM shutdown hook calls shutdown, which stops the proxy and writes
 * the configuration back under the same version key.
 */
package us.daldatro.rprox;

import java.nio.file.FileSystems;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import us.daldatro.v1.util1.database.FileConnector;

public class Main
{

    /*
        Version Declarations
     */

    public static final String version = "1.0-BETA";
    public static final String configVersion = "v1.0";

    /*
        Modules
     */

    public static FileConnector storage;
    public static DNSServer dnsServer;
    public static ReverseProxy reverseProxy;

    public static Configuration config;

    /**
     * A concurrent map, because the DNS thread reads it and logs into it while the main thread is
     * still registering entries.
     */
    public static ConcurrentHashMap<Modules, LogFile> modulesLogs = new ConcurrentHashMap<>();

    public static void main(String... args) throws Exception
    {
        // Log to console for headless mode
        System.out.println("[[RProx] Starting RProx (Headless Mode)]");
        System.out.println("[[RProx] Configuring...]");

        // Add shutdown hook for graceful termination
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("\n[[RProx] Shutdown signal received...]");
            shutdown();
        }));

        storage = new FileConnector("Configs", Configuration.class, FileSystems.getDefault().getPath(".").toFile());

        // configVersion equals the default Configuration.version, so a generated configuration is
        // saved under the same key it is looked up by here.
        Configuration c = (Configuration) storage.getObject("version", configVersion);

        if (c == null)
        {
            System.out.println("[[RProx] No valid configuration found! Generating new version...]");
            config = new Configuration();
            config.consoleLog = true; // Ensure console logging for headless mode
            storage.saveData(config, "version", configVersion);
            System.out.println("[[RProx] Generated new configuration successfully!]");
        }
        else
        {
            config = c;
            config.consoleLog = true; // Ensure console logging for headless mode
            System.out.println("[[RProx] Configuration imported successfully!]");
        }

        // UI and PROXY logs are always registered, and DNS only when that module is enabled.
        // DNSServer checks containsKey before each log write, so a missing entry is skipped.
        LogFile uiLog = new LogFile();
        Main.modulesLogs.put(Modules.UI, uiLog);

        LogFile proxyLog = new LogFile();

        Main.modulesLogs.put(Modules.PROXY, proxyLog);

        // Each certPaths entry needs a keyPaths entry under the same name, and both files must
        // exist; the first failure stops the loop. Example: certPaths {"a.com": "/c.pem"} with
        // keyPaths {"b.com": "/k.pem"} gives a null keyPath, so certValid is false.
        if (!config.certPaths.isEmpty() && !config.keyPaths.isEmpty())
        {
            boolean allValid = true;
            for (Map.Entry<String, String> entry : config.certPaths.entrySet())
            {
                String certPath = entry.getValue();
                String keyPath = config.keyPaths.get(entry.getKey());
                // Check if file paths are not null and exist
                if (certPath == null || keyPath == null || !new java.io.File(certPath).exists() || !new java.io.File(keyPath).exists())
                {
                    allValid = false;
                    break;
                }
            }

            config.certValid = allValid;
        }
        else
        {
            // If either map is empty, both are cleared. Shutdown then saves the cleared maps, so a
            // lone set of certificate paths is dropped from storage.
            config.certPaths.clear();
            config.keyPaths.clear();
            config.certValid = false;
            System.out.println("Invalid certificates!");
        }


        if(config.enabledModules.contains(Modules.DNS.name()))
        {
            // The constructor binds the UDP socket on the main thread, so a bind failure
            // propagates out of main before any DNS thread starts.
            dnsServer = new DNSServer(); // Attempt to create DNSServer instance

            LogFile dnsLog = new LogFile();
            // Registered before the thread starts, so start() already finds the DNS log on its
            // first write.
            Main.modulesLogs.put(Modules.DNS, dnsLog);

            // DNS server initialized
            Thread dnsThread = new Thread(() ->
            {
                try
                {
                    System.out.println("Starting DNS Server");
                    dnsServer.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            // start() loops until the socket stops it, so this thread outlives main.
            dnsThread.setDaemon(false); // Make it non-daemon so it keeps running
            dnsThread.start();
        }

        // The proxy needs both the module to be enabled and certValid to be true.
        if(config.enabledModules.contains(Modules.PROXY.name()) && config.certValid)
        {
            // Start the reverse proxy
            reverseProxy = new ReverseProxy();
            System.out.println("[[RProx] Reverse Proxy started successfully]");
        } else if (config.enabledModules.contains(Modules.PROXY.name()) && !config.certValid)
        {
            System.out.println("Proxy server not started: Certificate and private key must be set");
        }

        System.out.println("[[RProx] All services started. Server running in headless mode.]");
        System.out.println("[[RProx] Press Ctrl+C to stop the server.]");
        System.out.println("[[RProx] Main thread completed. Services continue running...]");

        // Don't join the threads - this allows the main method to return
        // while the threads continue running in the background

    }


    /**
     * Delegates to the static shutdown, which acts on static state, so any instance gives the same
     * result.
     */
    public void stop() throws Exception
    {
        System.out.println("[[RProx] Stopping RProx]");
        shutdown();
        System.out.println("[[RProx] Shutdown Successfully! Goodbye!]");
    }

    /**
     * Any exception is caught and printed so the shutdown hook always finishes. The saved
     * configuration includes the certValid value computed at startup.
     */
    public static void shutdown()
    {
        try
        {
            System.out.println("[[RProx] Shutting down services...]");

            // Stop reverse proxy
            if (reverseProxy != null)
            {
                System.out.println("[[RProx] Stopping Reverse Proxy...]");
                reverseProxy.stop();
            }

            // Report the DNS server if it exists; its socket is not closed here
            if (dnsServer != null)
            {
                System.out.println("[[RProx] Stopping DNS Server...]");
            }

            // Save configuration
            System.out.println("[[RProx] Saving current configuration...]");
            storage.saveData(config, "version", configVersion);
            System.out.println("[[RProx] Configuration saved!]");

        }
        catch (Exception ex)
        {
            System.err.println("[[RProx] Error during shutdown: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
