/*
 * Holds a snapshot of a status code, version text, uptime, three counters and a flag set once a
 * monitor was reached. statusChanged compares a new snapshot with a previous one field by field,
 * so a caller can tell whether any of those values moved.
 */
package com.zenvonor.util.api.sysmon;

public class MGSystemStatus {
    private static final String VersionUnknown = "Unknown";
    private static final String VersionConnecting = "Trying to connect...";

    public static final int MgenRunning = 0;
    public static final int MgenDead = 1;
    public static final int MgenStopped = 2;
    public static final int MgenUnavailable = 3;
    
    /**
     * A new object reports MgenUnavailable with the connecting text until setters run, so
     * isMediaGeneratorAvailable starts out false.
     */
    private int Status = MgenUnavailable;
    private String Version = VersionConnecting;
    private long UpTime = 0;
    private long TotalRequests = 0;
    private long TotalGenerations = 0;
    private long TotalErrors = 0;
    /**
     * Only setSystemMonitorAvailable changes this, and only to true. The class has no way to clear
     * it.
     */
    private boolean SystemMonitorUp = false;

    public boolean isSystemMonitorAvailable() {
        return SystemMonitorUp;
    }

    public void setSystemMonitorAvailable() {
        SystemMonitorUp = true;
    }

    /**
     * Only MgenRunning (0) counts; dead, stopped and unavailable all give false.
     */
    public boolean isMediaGeneratorAvailable() {
        return Status == MgenRunning;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public long getTotalErrors() {
        return TotalErrors;
    }

    public void setTotalErrors(long totalErrors) {
        TotalErrors = totalErrors;
    }

    public long getTotalGenerations() {
        return TotalGenerations;
    }

    public void setTotalGenerations(long totalGenerations) {
        TotalGenerations = totalGenerations;
    }

    public long getTotalRequests() {
        return TotalRequests;
    }

    public void setTotalRequests(long totalRequests) {
        TotalRequests = totalRequests;
    }

    public long getUpTime() {
        return UpTime;
    }

    public void setUpTime(long upTime) {
        UpTime = upTime;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        // Null or empty input becomes "Unknown", so Version is never null and statusChanged can
        // call equals on it.
        if (version == null || version.length() == 0)
            Version = VersionUnknown;
        else
            Version = version;
    }

    // Is the new status different from the old one?
    public boolean statusChanged(MGSystemStatus oldStatus) {
        // A missing previous snapshot counts as a change.
        if (oldStatus == null)
                return true;
        // SystemMonitorUp is not compared, so snapshots that differ only in that flag report no
        // change. Two snapshots equal except for TotalErrors 4 versus 5 return true.
        return (oldStatus.Status != Status) ||
            (oldStatus.UpTime != UpTime) ||
            (oldStatus.TotalErrors != TotalErrors) ||
            (oldStatus.TotalGenerations != TotalGenerations) ||
            (oldStatus.TotalRequests != TotalRequests) ||
            (!oldStatus.Version.equals(Version));
    }
}
