/*
 * Keeps a per-device, per-command flag in two nested concurrent maps, where a missing device or
 * command counts as allowed. isFirstIssue records false on first use, so it and isAllowed share
 * state: after the first issue isAllowed returns false until setAllowed stores true or a reset
 * clears the device's flags.
 */
package com.telvilix.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMarshaller
{
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Boolean>> mCommandStates;

    public CommandMarshaller()
    {
        mCommandStates = new ConcurrentHashMap<>();
    }

    public boolean isAllowed(String serialNo, String commandName)
    {
        final ConcurrentHashMap<String, Boolean> map =
                mCommandStates.get(serialNo);

        if (map == null)
            return true;

        final Boolean result = map.get(commandName);
        return result == null || result;
    }

    public void setAllowed(String serialNo, String commandName, boolean value)
    {
        final ConcurrentHashMap<String, Boolean> map = deviceMap(serialNo);

        map.put(commandName, value);
    }

    /**
     * Trace: the first call finds nothing, stores false and returns true; the next call sees false
     * and returns false; once setAllowed stores true, calls return true and leave it true.
     */
    public boolean isFirstIssue(String serialNo, String commandName)
    {
        final Boolean result = deviceMap(serialNo).putIfAbsent(commandName, false);

        return result == null || result;
    }

    /**
     * The device's flag map, created once even when two threads ask at the same time.
     * ConcurrentMap.putIfAbsent is used because computeIfAbsent needs API 24.
     */
    private ConcurrentHashMap<String, Boolean> deviceMap(String serialNo)
    {
        ConcurrentHashMap<String, Boolean> map = mCommandStates.get(serialNo);

        if (map == null)
        {
            final ConcurrentHashMap<String, Boolean> created = new ConcurrentHashMap<>();
            map = mCommandStates.putIfAbsent(serialNo, created);

            // Null means this thread's map was stored; otherwise putIfAbsent returned the map
            // another thread stored first, and the new one is discarded.
            if (map == null)
                map = created;
        }

        return map;
    }

    /**
     * Clears each device's flags but keeps the device entries; the key-set iterator tolerates
     * concurrent changes without throwing.
     */
    public void resetAllCommandStates()
    {
        synchronized (mCommandStates)
        {
            final Set<String> keys = mCommandStates.keySet();

            for (String key : keys)
            {
                resetDeviceCommandStates(key);
            }
        }
    }

    public void resetDeviceCommandStates(String serialNo)
    {
        final ConcurrentHashMap<String, Boolean> map =
                mCommandStates.get(serialNo);

        if (map != null)
            map.clear();
    }
}
