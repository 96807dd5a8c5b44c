package com.zenvonor.util.api.sysmon;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class MGFontInfo implements Comparable {
    private String FontFileName;
    private String FontFullName;
    private long LastMod;

    private static class CaseInsensitiveCompare implements Comparator {
        private static CaseInsensitiveCompare comparatorInst = null;

        CaseInsensitiveCompare() {
        }

        public static CaseInsensitiveCompare getInstance() {
            if (comparatorInst == null)
                comparatorInst = new CaseInsensitiveCompare();
            return comparatorInst;
        }

        public int compare(Object o1, Object o2) {
            if (o1 instanceof String && o2 instanceof String) {
                String str1 = (String)o1;
                String str2 = (String)o2;
                int result = str1.compareToIgnoreCase(str2);
                return result;
            } else
                return 1;
        }
    }

    private static TreeMap SharedFontHash = new TreeMap(CaseInsensitiveCompare.getInstance());

    static {
        updateSharedFontList();
    }

    public MGFontInfo() {
        FontFileName = "";
        FontFullName = "";
        LastMod = 0;
    }

    public MGFontInfo(String fileName, String fullName) {
        FontFileName = fileName;
        FontFullName = fullName;
        LastMod = 0;
    }

    public MGFontInfo(String fileName, String fullName, long lastMod) {
        FontFileName = fileName;
        FontFullName = fullName;
        LastMod = lastMod;
    }

    public int compareTo(Object o) {
        if (!(o instanceof MGFontInfo))
            return 1;
        MGFontInfo compInfo = (MGFontInfo)o;
        int fileNameCompare = FontFileName.compareToIgnoreCase(compInfo.FontFileName);
        if (fileNameCompare == 0)
            return FontFullName.compareTo(compInfo.FontFullName);
        return fileNameCompare;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MGFontInfo))
            return false;
        MGFontInfo compInfo = (MGFontInfo)o;
        return FontFileName.equalsIgnoreCase(compInfo.FontFileName) &&
            FontFullName.equals(compInfo.FontFullName);
    }

    public String getFileName() {
        return FontFileName;
    }

    public void setFileName(String fileName) {
        FontFileName = fileName;
    }

    public String getFullName() {
        return FontFullName;
    }

    public void setFullName(String fullName) {
        FontFullName = fullName;
    }

    public long getLastModified() {
        return LastMod;
    }

    public void setLastModified(long lastMod) {
        LastMod = lastMod;
    }

    private static synchronized void updateSharedFontList() {
        // Fonts are not enumerated; the shared list is reset to empty.
        TreeMap newFontHash = new TreeMap(CaseInsensitiveCompare.getInstance());
        SharedFontHash = newFontHash;
    }

    public static synchronized Vector getSharedFonts() {
        Vector fontList = new Vector();
        updateSharedFontList();

        Collection fontSet = SharedFontHash.values();
        Iterator iter = fontSet.iterator();
        while (iter.hasNext()) {
            MGFontInfo fontInfo = (MGFontInfo)iter.next();
            fontList.add(fontInfo);
        }
        return fontList;
    }
}
