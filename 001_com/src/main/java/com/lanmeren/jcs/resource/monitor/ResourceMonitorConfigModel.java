package com.lanmeren.jcs.resource.monitor;

import java.util.HashMap;

/**
 * Per-agent monitor settings held in SystemContext.lockMap. Keys read elsewhere include "paths",
 * "cpubound" and "membound".
 */
public class ResourceMonitorConfigModel   {

    private boolean enabled = false;
    private boolean alertEnabled = false;
    private HashMap settings;

    public void setEnabled(boolean b)
    {
         enabled = b;
    }

    public boolean getEnabled()
    {
         return enabled;
    }

    public void setAlertEnabled(boolean b)
    {
        alertEnabled = b;
    }

    public boolean getAlertEnabled()
    {
        return alertEnabled;
    }

    public void setSettings(HashMap s)
    {
        settings = s;
    }

    public HashMap getSettings()
    {
        return settings;
    }

    // The data store's names: the resource monitor flag, the process monitor flag (which the
    // process request service reads as alertEnabled) and the settings.
    public void setResourceMonitor(boolean b)
    {
        setEnabled(b);
    }

    public void setProcessMonitor(boolean b)
    {
        setAlertEnabled(b);
    }

    public void setConfig(HashMap s)
    {
        setSettings(s);
    }
}
