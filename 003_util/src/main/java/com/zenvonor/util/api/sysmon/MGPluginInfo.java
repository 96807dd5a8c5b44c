/*
 * Holds a folder and a name as a pair, with field-by-field ordering and equality. The no-argument
 * form starts both fields as empty strings.
 */
package com.zenvonor.util.api.sysmon;

public class MGPluginInfo implements Comparable {
    private String PluginDir;
    private String PluginName;

    public MGPluginInfo() {
        PluginDir = "";
        PluginName = "";
    }

    public MGPluginInfo(String dir, String name) {
        PluginDir = dir;
        PluginName = name;
    }

    /**
     * Sorts by folder, then by name, both case-sensitive, so "B" sorts before "a". Any object that
     * is not an MGPluginInfo compares as 1.
     */
    public int compareTo(Object o) {
        if (!(o instanceof MGPluginInfo))
            return 1;
        MGPluginInfo compInfo = (MGPluginInfo)o;
        int dirCompare = PluginDir.compareTo(compInfo.PluginDir);
        if (dirCompare == 0)
            return PluginName.compareTo(compInfo.PluginName);
        return dirCompare;
    }

    /**
     * For two MGPluginInfo objects this is true exactly when compareTo gives 0, since both use the
     * same fields and case rules.
     */
    public boolean equals(Object o) {
        if (!(o instanceof MGPluginInfo))
            return false;
        MGPluginInfo compInfo = (MGPluginInfo)o;
        return PluginDir.equals(compInfo.PluginDir) &&
            PluginName.equals(compInfo.PluginName);
    }

    public String getPluginDir() {
        return PluginDir;
    }

    public void setPluginDir(String dir) {
        PluginDir = dir;
    }

    public String getPluginName() {
        return PluginName;
    }

    public void setPluginName(String name) {
        PluginName = name;
    }
}
