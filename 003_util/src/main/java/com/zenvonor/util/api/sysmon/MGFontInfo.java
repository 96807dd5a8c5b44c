/*
 * Describes a font file by its file name, the font name read from it and its modification time,
 * and keeps a process-wide map of the fonts found under a fixed set of folders. The map is filled
 * once when the class loads and rebuilt on every getSharedFonts call. Each rebuild walks every
 * folder recursively and tries to load each file as a TrueType font. Entries are keyed by file
 * name without regard to case, so the returned list comes out in that order. The static
 * initializer and the two synchronized methods are the only code that touches the map.
 */
package com.zenvonor.util.api.sysmon;

import java.awt.Font;
import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class MGFontInfo implements Comparable {
    private String FontFileName;
    private String FontFullName;
    private long LastMod;

    /**
     * Orders String keys ignoring case. Any pair that is not two Strings yields 1.
     */
    private static class CaseInsensitiveCompare implements Comparator {
        private static CaseInsensitiveCompare comparatorInst = null;

        CaseInsensitiveCompare() {
        }

        /**
         * Hands out one shared comparator, created on the first call.
         */
        public static CaseInsensitiveCompare getInstance() {
            if (comparatorInst == null)
                comparatorInst = new CaseInsensitiveCompare();
            return comparatorInst;
        }

        public int compare(Object o1, Object o2) {
            if (o1 instanceof String && o2 instanceof String) {
                String str1 = (String)o1;
                String str2 = (String)o2;
                return str1.compareToIgnoreCase(str2);
            } else
                return 1;
        }
    }

    /**
     * Font folders of this machine, searched with their subfolders.
     */
    private static final String[] FontDirs = {
        System.getProperty("user.home") + "/.fonts",
        System.getProperty("user.home") + "/.local/share/fonts",
        "/usr/share/fonts",
        "/usr/local/share/fonts",
        "/Library/Fonts",
        "/System/Library/Fonts",
        "C:/Windows/Fonts"
    };

    /**
     * updateSharedFontList replaces this map instead of editing it. Its comparator makes
     * "Arial.ttf" and "arial.TTF" the same key.
     */
    private static TreeMap SharedFontHash = new TreeMap(CaseInsensitiveCompare.getInstance());

    static {
        // Runs the first folder scan when the class is loaded, so merely using MGFontInfo reads
        // the disk.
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
        // Orders by file name ignoring case, then by font name with case. This matches the rules
        // equals uses below.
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


    /**
     * Rebuilds the shared list from the font files in the font folders, keyed by file name.
     */
    private static synchronized void updateSharedFontList() {
        // Builds into a fresh map and assigns it at the end. Folders are scanned in FontDirs
        // order, so when two files have the same name, or names that differ only in case, the one
        // found later replaces the earlier entry.
        TreeMap newFontHash = new TreeMap(CaseInsensitiveCompare.getInstance());
        for (int i = 0; i < FontDirs.length; i++)
            addFonts(new File(FontDirs[i]), newFontHash);
        SharedFontHash = newFontHash;
    }

    /**
     * Adds each file that java.awt.Font can read; other files are passed over.
     */
    private static void addFonts(File dir, TreeMap fontHash) {
        // listFiles gives null for a folder that does not exist or cannot be read, which is how
        // absent platform folders are skipped.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // Recurses into every subfolder with the same map, with no depth limit.
                addFonts(files[i], fontHash);
                continue;
            }
            try {
                // Any exception from reading the file drops that file, not only a format error.
                Font font = Font.createFont(Font.TRUETYPE_FONT, files[i]);
                // The key is the bare file name, so the folder the file came from is not kept.
                fontHash.put(files[i].getName(), new MGFontInfo(files[i].getName(), font.getFontName(), files[i].lastModified()));
            } catch (Exception ex) {
                // not a font file
            }
        }
    }

    public static synchronized Vector getSharedFonts() {
        Vector fontList = new Vector();
        // Rescans the disk on every call before copying, so the whole folder walk is paid each
        // time.
        updateSharedFontList();

        // Values come out in case-insensitive file-name order. Adding to or removing from the
        // returned Vector leaves the map alone, though its elements are the same MGFontInfo
        // instances.
        Collection fontSet = SharedFontHash.values();
        Iterator iter = fontSet.iterator();
        while (iter.hasNext()) {
            MGFontInfo fontInfo = (MGFontInfo)iter.next();
            fontList.add(fontInfo);
        }
        return fontList;
    }
}
