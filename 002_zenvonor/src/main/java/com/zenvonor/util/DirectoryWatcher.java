/*
 * Polls a directory tree and reports files added, changed or deleted between two scans. Each scan
 * is a nested map from absolute path to SnapshotEntry. start takes the baseline scan before
 * starting the base watcher. Each doInterval moves the current scan into prevFiles, rescans, and
 * walks both trees with doComparison, which passes each path and its depth to resourceAdded,
 * resourceChanged or resourceDeleted. An optional Filter decides for each entry whether it is
 * reported, descended into, both or neither, and currentFiles and prevFiles are rebuilt on every
 * interval.
 */
package com.zenvonor.util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DirectoryWatcher extends AbstractResourceWatcher
{

	public static void main(String[] args) {
		// Expects the directory path as the first argument and the interval as the second; a
		// missing or non-numeric value throws before any watching starts.
		DirectoryWatcher dirWatcher = new DirectoryWatcher(args[0], Integer.parseInt(args[1]));
		// Prints one line per event: the event, the file and its arg (the depth for a file).
		dirWatcher.addListener(new ResourceListener() {
			public void onStart(Object resource, Object arg) { System.out.println("start " + resource + " " + arg); }
			public void onStop(Object resource, Object arg) { System.out.println("stop " + resource + " " + arg); }
			public void onAdd(Object resource, Object arg) { System.out.println("add " + resource + " " + arg); }
			public void onChange(Object resource, Object arg) { System.out.println("change " + resource + " " + arg); }
			public void onDelete(Object resource, Object arg) { System.out.println("delete " + resource + " " + arg); }
		});
		dirWatcher.start();
	}
  
	/**
	 * Return values form two bits: bit 1 (kIncludeOnly) reports the entry and bit 2
	 * (kTraverseOnly) lets a directory be scanned; kInclude (3) sets both, and kExclude (0) drops
	 * the entry and, for a directory, everything below it.
	 */
	public static interface Filter {
		public static final int kExclude = 0;
		public static final int kIncludeOnly = 1;
		public static final int kTraverseOnly = 2;
		public static final int kInclude = 3;
		
		/**
		 * depth is 0 for entries directly in the watched directory and grows by one for each
		 * subdirectory level.
		 */
		public int include(File file, int depth);
	}

  /**
   * children stays null unless the entry is a directory that was traversed; lastModified is null
   * for a traverse-only directory, which is kept for its children alone.
   */
  class SnapshotEntry {
    Long lastModified;
    Map children;
    SnapshotEntry(Long lastModified, Map children) {
      this.lastModified = lastModified;
      this.children = children;
    }
  }

  private String directory;
  private Filter filter = null;
  private Map currentFiles = new HashMap();
  private Map prevFiles = new HashMap();

	/**
	 * Rejects a path that is not an existing directory with IllegalArgumentException; a null
	 * filter means every entry is both included and traversed.
	 */
	public DirectoryWatcher (String directory, int interval, Filter filter) throws IllegalArgumentException {
		super(interval, directory + " interval watcher.");
		
		File dir = new File(directory);
		if (dir != null) {
			if (!dir.isDirectory()) {
			  String msg = "The path " + directory + " does not represent a valid directory.";
			  throw new IllegalArgumentException(msg);
			} 
		}
	  
    this.directory = directory;
    this.filter  = filter;
	}
	
	public DirectoryWatcher (String directory, int interval) throws IllegalArgumentException {
		this(directory, interval, null);
	}

	public void start() {
    // The baseline is taken before the base watcher starts, so the first comparison sees only
    // changes made since start rather than reporting every existing file as added.
    takeSnapshot();
    super.start();
		monitoringStarted(new File(directory), null);
	}
	
	public void stop() {
		super.stop();
		monitoringStopped(new File(directory), null);
	}
	
	/**
	 * Fills currentFiles with one SnapshotEntry for each kept entry of path and recurses into
	 * traversable directories with fresh child maps; only the top map is cleared, so entries
	 * already copied into prevFiles keep their own children intact.
	 */
	private void takeSnapshot(String path, Map currentFiles, int depth) {
	  currentFiles.clear();
	  
    File dir = new File(path);
    File[] files = dir.listFiles();
    // A folder removed or unreadable since it was seen has no entries.
    if (files == null)
      return;
    for(int index = 0; index < files.length; index++) {
      File file = files[index];
      
			// .DS_Store entries are skipped in any letter case, before the filter is asked.
			if (file.getName().equalsIgnoreCase(".DS_Store"))
				continue;
			
      int res = Filter.kInclude;
      if (filter != null) {
        res = filter.include(file, depth);
      }
      
      if (res == Filter.kExclude)
        continue;
      
      Map children = null;
      // Descends only when the kTraverseOnly bit is set: kIncludeOnly (1) records a directory's
      // own time but not its contents, while kTraverseOnly (2) scans it and stores it with a null
      // time, since 2 & 1 is 0.
      if (file.isDirectory() && ((res & Filter.kTraverseOnly) != 0)) {
        children = new HashMap();
        takeSnapshot(file.getAbsolutePath(), children, depth + 1);
      }
      
      // An entry is reported only when the kIncludeOnly bit is set; a traverse-only directory is
      // kept without a time, for its scanned children.
      if ((res & Filter.kIncludeOnly) != 0) {
        currentFiles.put(file.getAbsolutePath(), new SnapshotEntry(new Long(file.lastModified()), children));
      } else if (children != null) {
        currentFiles.put(file.getAbsolutePath(), new SnapshotEntry(null, children));
      }
    }
	}
	
	private void takeSnapshot() {
	  // A shallow copy of the entries is enough, because the rescan below puts new SnapshotEntry
	  // objects into currentFiles rather than altering the old ones.
	  prevFiles.clear();
	  prevFiles.putAll(currentFiles);
	  takeSnapshot(directory, currentFiles, 0);
	}
	
	/**
	 * Recursively compares two levels of the snapshot; a null map stands for a level that does not
	 * exist on that side, so a new directory's whole subtree is reported as added and a removed
	 * one's as deleted.
	 */
	protected void doComparison(Map newFiles, Map oldFiles, int depth) {
      // find new or changed files
      String name;
      if (newFiles != null) {
	      for (Iterator i = newFiles.keySet().iterator(); i.hasNext(); ) {
	        name = (String) i.next();
	        Long lastModified = ((SnapshotEntry) newFiles.get(name)).lastModified;
	        Map children = ((SnapshotEntry) newFiles.get(name)).children;
	
	        if (oldFiles == null || !oldFiles.containsKey(name)) {
	          // we have a new item
	          if (lastModified != null)
	            resourceAdded(new File(name), new Integer(depth));
	          if (children != null)
	            doComparison(children, null, depth + 1);
	        } else {
	          // compare times
	          Long oldLastModified = ((SnapshotEntry) oldFiles.get(name)).lastModified;
	          // Subtrees are compared before the parent's own change is reported, so nested
	          // changes come first.
	          doComparison(children, ((SnapshotEntry) oldFiles.get(name)).children, depth + 1);
	          // Entries with a null time are traverse-only and never raise events of their own.
	          if (lastModified != null && !lastModified.equals(oldLastModified)) {
	            resourceChanged(new File(name), new Integer(depth));
	          }
	        }
	      }
      }
    
      // find deleted files
      if (oldFiles != null) {
	      for (Iterator i = oldFiles.keySet().iterator(); i.hasNext(); ) {
	        name = (String) i.next();
	        if (newFiles != null  && newFiles.containsKey(name))
	          continue;
	
	        SnapshotEntry entry = (SnapshotEntry) oldFiles.get(name);
	        // Children of a removed directory are reported deleted one level deeper, before the
	        // directory itself.
	        doComparison(null, entry.children, depth + 1);
	        if (entry.lastModified != null)
	          resourceDeleted(name, new Integer(depth));
	      }
      }
	}
	
	protected void doInterval() {
	  takeSnapshot();
	  // Example: a file created in a subdirectory of the watched root is missing from the old
	  // child map, so it is reported as added with depth 1.
	  doComparison(currentFiles, prevFiles, 0);
	}
	
}
