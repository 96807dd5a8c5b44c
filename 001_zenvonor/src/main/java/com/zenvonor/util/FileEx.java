package com.zenvonor.util;

import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;

public class FileEx extends File
{
	private static final long serialVersionUID = 1L;

	// constructors

	public FileEx(String pathname) 
	{
		super(pathname);
	}

	public FileEx(URI uri) 
	{
		super(uri);
	}	
	
	public FileEx(File parent, String child) 
	{
		super(parent, child);
	}
	
	public FileEx(String parent, String child) 
	{
		super(parent, child);
	}	
	
	public FileEx(File file) 
	{
		// Rebuilt from parent and name, so a File that has no parent uses the single-argument
		// form, with the name alone.
		super(file.getParentFile(), file.getName());
	}
	
	// filter classes

	class IsFileFilter implements FileFilter
	{
		public boolean accept(File pathname) 
		{
			return pathname.isFile();
		}
	}

	class IsDirFilter implements FileFilter
	{
		public boolean accept(File pathname) 
		{
			return pathname.isDirectory();
		}
	}
	
	class IsMatchingFileFilter implements FileFilter
	{
		private FileFilter mFilter = null;
		
		public IsMatchingFileFilter(FileFilter filter)
		{
			mFilter = filter;
		}
		
		public boolean accept(File pathname) 
		{
			return pathname.isFile() && (mFilter == null || mFilter.accept(pathname));
		}
	}
	
	class IsMatchingDirFilter implements FileFilter
	{
		private FileFilter mFilter = null;
		
		public IsMatchingDirFilter(FileFilter filter)
		{
			mFilter = filter;
		}
		
		public boolean accept(File pathname) 
		{
			return pathname.isDirectory() && (mFilter == null || mFilter.accept(pathname));
		}
	}

	// extension
	
	public String getExtension()
	{
		String name = getName();
		int i = name.lastIndexOf('.');  
		// The result includes the dot, so "a.txt" gives ".txt". A name with no dot gives "".
		return i < 0 ? "" : name.substring(i);
	}
	
	public String makeBackupCopy() throws FileNotFoundException, UnsupportedOperationException, 
			IllegalAccessException, EOFException, IOException
	{
		// exists?
		if (!this.exists())
			throw new FileNotFoundException();
		
		// is a file?
		if (!this.isFile())
			throw new UnsupportedOperationException();

		// can we read and write
		if (!this.canRead() || !this.getAbsoluteFile().getParentFile().canWrite())
			throw new IllegalAccessException();
		
		// get base name
		String baseName = this.getAbsolutePath();
		
		// get a copy name
		for (int i = 0; i < 9999; i++)
		{
			// get new name
			String newName = baseName + "." + Integer.toString(i);
			
			// does new name exists?
			if (!new File(newName).exists())
			{
				// try to make a copy
				copyFile(baseName, newName);
				
				// done
				return newName;
			}
		}
		
		// no free backup name found
		throw new EOFException();				
	}
	
	public static void copyFile(String source, String dest) throws IOException, IllegalAccessException
	{
		FileEx sourceFile = new FileEx(source);
		
		// source must exists
		if (!sourceFile.exists())
			throw new FileNotFoundException();
		
		// source must be a file
		if (!sourceFile.isFile())
			throw new UnsupportedOperationException();

		// source must be readable
		if (!sourceFile.canRead())
			throw new IllegalAccessException();
		
		// dest can be write?
		FileEx destFile = new FileEx(dest);
		// The destination's parent directory must be writable even when the file already exists
		// and is itself writable.
		if (!destFile.getAbsoluteFile().getParentFile().canWrite() || 
			(destFile.exists() && !destFile.canWrite()))
			throw new IllegalAccessException();
		
		InputStream from = null;
		OutputStream to = null;
		try
		{
			// open output and input streams
			from = new FileInputStream(source);
			to = new FileOutputStream(dest);
	
			// If opening the output fails, the input is still closed in finally.
			copyFile(from, to);
		}
		finally
		{
			// close streams
			if (to != null) to.close();
			if (from != null) from.close();						
		}
	}	

	public static void closeInputStream(InputStream stream)
	{
		if (stream != null)
		try
		{
			stream.close();
		}
		catch (Exception ex) { }
	}
	
	public static void closeOutputStream(OutputStream stream)
	{
		if (stream != null)
		try
		{
			stream.close();
		}
		catch (Exception ex) { }
	}
	
	public static void copyFile(InputStream from, File file) throws IllegalAccessException, 
			IOException
	{
		// can output file be created or written?
		if (!file.getAbsoluteFile().getParentFile().canWrite() || (file.exists() && !file.canWrite()))
			throw new IllegalAccessException();
		
		OutputStream to = null;
		try
		{
			// open output stream
			to = new FileOutputStream(file);
	
			copyFile(from, to);
		}
		finally
		{
			// close streams
			if (to != null) to.close();
		}		
	}
	
	public static void copyFile(InputStream from, OutputStream to) throws IOException	
	{
		// read arbitrary buffer
		byte[] buf = new byte[65536];
		
		// copy file
		int len;
		// Copies until read returns 0 or -1. The streams are not closed here; the caller owns
		// them.
		while((len = from.read(buf)) > 0)
			to.write(buf, 0, len);			
	}

	public String read() throws FileNotFoundException, IllegalAccessException, IOException
	{
		// exists?
		if (!this.exists())
			throw new FileNotFoundException();
		
		// is file
		if (!this.isFile())
			throw new UnsupportedOperationException();
		
		// can be read?
		if (!this.canRead())
			throw new IllegalAccessException();

		// open reader
		InputStreamReader reader = new InputStreamReader(new FileInputStream(this), "utf-8");
		// The file is decoded as UTF-8, as write encodes it.
		StringBuffer buffer = new StringBuffer();
		        
		try
		{
			// start parsing into string buffer
	        char[] buf = new char[16384];
	        int len;
	        while ((len = reader.read(buf)) > 0)
	              	buffer.append(buf, 0, len);     
		}
		finally
		{
	        // close reader
	        reader.close();
		}
        
        // return string
        return buffer.toString();
	}	
	
	public byte[] readBinary() throws FileNotFoundException, IllegalAccessException, IOException
	{
		// exists?
		if (!this.exists())
			throw new FileNotFoundException();
		
		// is file
		if (!this.isFile())
			throw new UnsupportedOperationException();
		
		// can be read?
		if (!this.canRead())
			throw new IllegalAccessException();
		
		// create buffer
		byte[] buf = new byte[(int)this.length()];
		
		// read in
		FileInputStream fis = new FileInputStream(this);
		// A single read call can return fewer bytes than the file length, and its return value is
		// not checked.
		try
		{
			fis.read(buf);
		}
		finally
		{
			fis.close();
		}
		
		// return bytes
		return buf;
	}

	public void write(String s) throws IllegalAccessException, IOException
	{
		// exists?
		if (this.exists())
		{
			// is file
			if (!this.isFile())
				throw new UnsupportedOperationException();
		}
		
		// existing file can be written?
		if (this.exists() && !this.canWrite())
			throw new IllegalAccessException();

		// open writer
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(this), "utf-8");
		
		try
		{
			// write data
			writer.write(s);
		}
		finally
		{
	        // close writer
			writer.close();
		}
	}	
	
	/**
	 * listFiles returns null when this path is not a readable directory; listSimpleFilesRecursive
	 * takes that as no entries.
	 */
	public File[] listSubdirs(FileFilter filter)
	{
		return listFiles(new IsMatchingDirFilter(filter));
	}

	public File[] listSubdirs()
	{
		return listSubdirs(null);
	}
	
	public File[] listSimpleFilesRecursive(FileFilter filter)
	{
		// get all files in this directory
		int totalLen = 0;
		File[] files = listSimpleFiles(filter);
		if (files == null)
			files = new File[0];
		totalLen += files.length;
		
		// get all subdirs
		File[] dirs = listSubdirs();
		if (dirs == null)
			dirs = new File[0];
		
		// collect the files of every subdirectory
		File[][] subFiles = new File[dirs.length][];
		for (int i = 0; i < dirs.length; i++)
		{
			// Recurses into every subdirectory with the same filter, so the filter applies only to
			// files, not to the directories walked. Files in this directory come first, then each
			// subdirectory's files in order.
			subFiles[i] = new FileEx(dirs[i]).listSimpleFilesRecursive(filter);		
			totalLen += subFiles[i].length;
		}
		
		// glue files together
		File[] glue = new File[totalLen];
		
		// first in with files in this directory
		int off = 0;
		System.arraycopy(files, 0, glue, off, files.length);
		off += files.length;
		
		// add subfiles
		for (int i = 0; i < dirs.length; i++)
		{
			System.arraycopy(subFiles[i], 0, glue, off, subFiles[i].length);
			off += subFiles[i].length;
		}
		
		return glue;
	}
	
	public File[] listSimpleFiles(FileFilter filter)
	{
		return listFiles(new IsMatchingFileFilter(filter));		
	}
	
	public File[] listSimpleFiles()
	{
		return listSimpleFiles(null);		
	}
}
