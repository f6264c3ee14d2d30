/*
 * Stores one message per key, thread-safely; a repeated key replaces the earlier one.
 */
package us.daldatro.rprox;

import java.util.concurrent.ConcurrentHashMap;

public class LogFile
{
    public ConcurrentHashMap<String, String> logs = new ConcurrentHashMap<>();

    public void addLog(String key, String message)
    {
        logs.put(key, message);
    }

}
