/*
 * Holds the name, size and modification time of one log together with the string kept in MgenIp.
 * It also offers two static lookups by name over a Vector of logs.
 */
package com.zenvonor.util.api.sysmon;

import java.util.Date;
import java.util.Vector;

public class MGLogFile {
    private String MgenIp;
    private String LogName;
    private long LogSize;
    private Date LastModified;

    /**
     * The no-argument form stamps the current time and leaves MgenIp null.
     */
    public MGLogFile() {
        LogName = "";
        LogSize = 0;
        LastModified = new Date();
    }

    public MGLogFile(String mgenIp, String logName, long size, long lastMod) {
        MgenIp = mgenIp;
        LogName = logName;
        LogSize = size;
        LastModified = new Date(lastMod);
    }

    public boolean equals(Object obj) {
        // Against a String, a log matches only on an exact, case-sensitive name; any other object
        // falls back to identity. findLogByName ignores case, so the two disagree for "App.log"
        // versus "app.log".
        if (obj.getClass() == String.class) {
            return getLogName().equals(obj);
        }
        return super.equals(obj);
    }

    public void setIp(String mgenIp) {
        MgenIp = mgenIp;
    }

    public String getIp() {
        return MgenIp;
    }

    public void setLogName(String logName) {
        LogName = logName;
    }

    public String getLogName() {
        return LogName;
    }

    public void setLogSize(long size) {
        LogSize = size;
    }

    public long getLogSize() {
        return LogSize;
    }

    public void setLastModified(Date lastMod) {
        LastModified = lastMod;
    }

    public void setLastModified(long lastMod) {
        LastModified = new Date(lastMod);
    }

    public Date getLastModified() {
        return LastModified;
    }

    /**
     * Returns the first log in list order whose name matches ignoring case. It returns null when
     * none matches or the list is empty.
     */
    public static MGLogFile findLogByName(Vector<MGLogFile> mgLogFileList, String name) {
        for (int i = 0; i < mgLogFileList.size(); i++) {
            MGLogFile logFile = mgLogFileList.get(i);
            if (logFile.getLogName().equalsIgnoreCase(name))
                return logFile;
        }
        return null;
    }

    public static boolean containsLogName(Vector<MGLogFile> mgLogFileList, String name) {
        return findLogByName(mgLogFileList, name) != null;
    }
}
