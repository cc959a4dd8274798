/*
 * Extends java.io.File with per-directory bookkeeping kept in a hidden .psc directory: an entries
 * file with one name/syncTime/status line per tracked child, and a site file holding one URL.
 * getEntryTime, getStatus and existsInEntries read this file's row from its parent's .psc/entries.
 * Each setter, and deleteFromEntries, loads the whole entries file into a Hashtable, changes this
 * file's row, and writes the file again in full. listFilesInEntries, listRemoved, getSite and
 * setSite work on this directory's own .psc instead, so they are meant for directories. listFiles
 * hides .psc, and delete and deleteR drop a file's row before removing it from disk.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class LFile extends File {
	private static final long serialVersionUID = 1L;
	/**
	 * Synchronization state of a file, stored in the parent's .psc/entries.
	 */
	public static enum Status { SYNCED, ADDED, REMOVED, CONFLICT, ABANDON, FORCED, NONE};
	public LFile(String p) {
		super(p);
	}
	/**
	 * Creates a new <code>LFile</code> instance from a parent abstract
	 * pathname and a child pathname string.
	 *
	 * @param   parent   the parent abstract pathname
	 * @param   child    the child pathname string
	 */
	public LFile(File parent, String child) {
		super(parent, child);
	}
	/**
	 * Returns the sync time recorded for this file in the parent's .psc/entries,
	 * or -1 if there is none.
	 */
	public long getEntryTime() {
		// Scans the parent's entries line by line and returns the second /-separated field of the
		// first line whose first field equals getName(). A missing entries file, a line with too
		// few fields, or a non-numeric time all throw inside the try and give -1; this includes
		// the NONE placeholder that setStatus2 writes for a new row.
		try {
			File f = getParentFile();
			File ff = new File(f,".psc/entries");
			FileReader fr = new FileReader(ff);
			BufferedReader br = new BufferedReader(fr);
			String s = null;
			while ((s=br.readLine())!=null) {
				// StringTokenizer skips empty fields, so a line a//5/SYNCED reads as name a and
				// time 5.
				StringTokenizer st = new StringTokenizer(s,"/");
				String name = st.nextToken();
				if (name.equals(this.getName())) {
					String syncTime = st.nextToken();
					br.close();
					return Long.parseLong(syncTime);
				}
			}
			br.close();
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}
	/** Records the sync time of this file in the parent's .psc/entries,
	 * creating the .psc directory if needed.
	 */
	public void setEntryTime(long date) {
		// When .psc is missing it is created and an entries file holding only this file's row is
		// written. Otherwise every existing row is loaded first, so that rewriting the file keeps
		// the other files' rows.
		try {
			File f = getParentFile();
			File ff = new File(f,".psc");
			if (!ff.exists()) {
				ff.mkdir();
				setEntryTime2(date,new Hashtable<String,String[]>());
				return;
			}
			Hashtable<String,String[]> entries = new Hashtable<String,String[]>();
			File fff = new File(ff,"entries");
			if (fff.exists()) {
				FileReader fr = new FileReader(fff);
				BufferedReader br = new BufferedReader(fr);
				String s = null;
	    		// Each line needs three fields; a shorter one throws NoSuchElementException, the
	    		// outer catch prints it, and the entries file is left as it was because nothing
	    		// has been written yet.
	    		while ((s=br.readLine())!=null) {
	    			StringTokenizer st = new StringTokenizer(s,"/");
	    			String name = st.nextToken();
	    			String[] syncTimeAndStatus = new String[2];
	    			syncTimeAndStatus[0] = st.nextToken();
	    			syncTimeAndStatus[1] = st.nextToken();
	    			entries.put(name,syncTimeAndStatus);
	    		}
	    		br.close();
	    		setEntryTime2(date,entries);
	    		return;
			} else {
				setEntryTime2(date,entries);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets or creates this file's row in the table, then overwrites the parent's .psc/entries with
	 * every row of the table. A new row gets the status text none, which getStatus turns into NONE
	 * only through its IllegalArgumentException fallback, because valueOf is case-sensitive.
	 */
	void setEntryTime2(long date, Hashtable<String, String[]> entries) {
		try {
			String[] syncTimeAndStatus = entries.get(getName());
			if (syncTimeAndStatus == null) {
				syncTimeAndStatus = new String[2];
				syncTimeAndStatus[1] = "none"; //newly added.
			}
			syncTimeAndStatus[0] = ""+date;//syncTime.
			entries.put(getName(),syncTimeAndStatus);
			
			File f = getParentFile();
			File ff = new File(f,".psc/entries");
			// FileWriter truncates the file before writing, so the table must already hold every
			// row to keep.
			FileWriter fw = new FileWriter(ff);
			BufferedWriter bw = new BufferedWriter(fw);
			// Hashtable enumeration order is unspecified, so rows may be written in a different
			// order than they were read; every reader here matches rows by name only.
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String name = e.nextElement();
				syncTimeAndStatus = entries.get(name);
				bw.write(name+"/"+syncTimeAndStatus[0]+"/"+syncTimeAndStatus[1]+"\n");
			}
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/** Returns the status recorded for this file in the parent's .psc/entries,
	 * or NONE if there is none. */
	public Status getStatus() {
		// Finds the row as getEntryTime does and converts its third field with Status.valueOf. For
		// a file named x, the row x/NONE/REMOVED gives REMOVED; a missing file, a short line or
		// unknown text gives NONE.
		try {
			File f = getParentFile();
			File ff = new File(f,".psc/entries");
			FileReader fr = new FileReader(ff);
			BufferedReader br = new BufferedReader(fr);
			String s = null;
			while ((s=br.readLine())!=null) {
				StringTokenizer st = new StringTokenizer(s,"/");
				String name = st.nextToken();
				if (name.equals(this.getName())) {
					st.nextToken(); //skip sync Time.
					String status = st.nextToken();
					br.close();
					try {
						return LFile.Status.valueOf(status);
					} catch (IllegalArgumentException e) {
						return LFile.Status.NONE;
					}
				}
			}
			br.close();
		} catch (Exception e) {
			return LFile.Status.NONE;
		}
		return LFile.Status.NONE;
	}
	/** Records the status of this file in the parent's .psc/entries,
	 * creating the .psc directory if needed.
	 */
	public void setStatus(LFile.Status status) {
		// Same load-then-rewrite sequence as setEntryTime, ending in setStatus2 instead.
		try {
			File f = getParentFile();
			File ff = new File(f,".psc");
			if (!ff.exists()) {
				ff.mkdir();
				setStatus2(status,new Hashtable<String,String[]>());
				return;
			}
			Hashtable<String,String[]> entries = new Hashtable<String,String[]>();
			File fff = new File(ff,"entries");
			if (fff.exists()) {
				FileReader fr = new FileReader(fff);
				BufferedReader br = new BufferedReader(fr);
				String s = null;
	    		while ((s=br.readLine())!=null) {
	    			StringTokenizer st = new StringTokenizer(s,"/");
	    			String name = st.nextToken();
	    			String[] syncTimeAndStatus = new String[2];
	    			syncTimeAndStatus[0] = st.nextToken();
	    			syncTimeAndStatus[1] = st.nextToken();
	    			entries.put(name,syncTimeAndStatus);
	    		}
	    		br.close();
	    		setStatus2(status,entries);
	    		return;
			} else {
				setStatus2(status,entries);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A row created here gets the placeholder NONE as its time, which getEntryTime cannot parse
	 * and reports as -1. The status is stored as the enum constant's name, which is the form
	 * getStatus reads back.
	 */
	void setStatus2(LFile.Status status, Hashtable<String, String[]> entries) {
		try {
			String[] syncTimeAndStatus = entries.get(getName());
			if (syncTimeAndStatus == null) {
				syncTimeAndStatus = new String[2];
				syncTimeAndStatus[0] = "NONE"; //no sync time yet.
			}
			syncTimeAndStatus[1] = status.toString(); //status.
			entries.put(getName(),syncTimeAndStatus);
			
			File f = getParentFile();
			File ff = new File(f,".psc/entries");
			FileWriter fw = new FileWriter(ff);
			BufferedWriter bw = new BufferedWriter(fw);
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String name = e.nextElement();
				syncTimeAndStatus = entries.get(name);
				bw.write(name+"/"+syncTimeAndStatus[0]+"/"+syncTimeAndStatus[1]+"\n");
			}
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Lists the files of this directory, leaving out the '.psc' directory.
	 */
	@Override
	public LFile[] listFiles() {
		// super.listFiles returns null when this is not a readable directory, so this must be one.
		// Each kept child is rebuilt from its absolute path so that it is an LFile and its entry
		// methods work.
		File[] files = super.listFiles();
		Vector<LFile> v = new Vector<LFile>();
		for (int i=0; i< files.length; i++) {
			if (files[i].getName().equals(".psc"))
				continue;
			else
				v.add(new LFile(files[i].getAbsolutePath()));
		}
		return v.toArray(new LFile[0]);
	}
	/**
	 * Lists the files named in this directory's .psc/entries.
	 */
	public LFile[] listFilesInEntries() {
		// Reads this directory's own entries, not its parent's, and builds one LFile per row name
		// in file order, whether or not that file still exists on disk. Any read error gives an
		// empty array.
		try {
			File f = new File(this,".psc/entries");
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			Vector<String> v = new Vector<String>();
			String s = null;
			while ((s=br.readLine())!=null) {
				StringTokenizer st = new StringTokenizer(s,"/");
				String name = st.nextToken();
				v.add(name);
			}
			br.close();
			LFile[] ret = new LFile[v.size()];
			int i=0;
			for(String name : v) {
				ret[i++] = new LFile(this,name);
			}
			return ret;
		} catch (Exception e) {
			return new LFile[0];
		}
	}
	/**
	 * Lists the names in this directory's .psc/entries whose status is removed.
	 */
	public String[] listRemoved() {
		try {
			File f = new File(this,".psc/entries");
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			Vector<String> v = new Vector<String>();
			String s = null;
			while ((s=br.readLine())!=null) {
				StringTokenizer st = new StringTokenizer(s,"/");
				String name = st.nextToken();
				// The sync time is skipped. The case-insensitive test accepts REMOVED as written
				// by setStatus(Status.REMOVED). A line with fewer than three fields ends the scan
				// in the catch, and the whole result becomes empty.
				st.nextToken();
				String status = st.nextToken();
				if (status.equalsIgnoreCase("removed"))
					v.add(name);
			}
			br.close();
			return v.toArray(new String[0]);
		} catch (Exception e) {
			return new String[0];
		}
	}
	/**
	 * Returns the site URL stored in .psc/site, or null if it cannot be read.
	 */
	public String getSite() {
		try {
			File f = new File(this,".psc/site");
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			// Only the first line is returned; an empty site file gives null here.
			String s = br.readLine();
			br.close();
			return s;
		} catch (Exception e) {
			return null;
		}
	}
	public void setSite(String s) {
		// Strips every trailing '/', so a/b// is stored as a/b. s must not be null, because
		// endsWith runs before the try.
		while (s.endsWith("/")) {
			s = s.substring(0,s.length()-1);
		}
		try {
			File f = new File(this,".psc");
			if (!f.exists()) {
				f.mkdir();
			}
			File ff = new File(f,"site");
			FileWriter fw = new FileWriter(ff);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(s+"\n");
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean existsInEntries() {
			try {
				LFile f = this.getParentFile();
				LFile ff = new LFile(f,".psc/entries");
				FileReader fr = new FileReader(ff);
				BufferedReader br = new BufferedReader(fr);
				String s = null;
				while ((s=br.readLine())!=null) {
					// A row counts when its trimmed text starts with the name followed by '/', so
					// only the name field is checked: for x, the row x/5/SYNCED matches and
					// xy/5/SYNCED does not.
					s = s.trim();
					// entry lines have the form name/syncTime/status
					if (s.startsWith(this.getName()+"/")) {
						br.close();
						return true;
					}
				}
				br.close();
			} catch (Exception e) {
				return false;
			}
			return false;
	}
	@Override
	public LFile getParentFile() {
		// Returns an LFile, so the entry methods and existsInEntries get the parent as an LFile.
		String p = this.getParent();
		return new LFile(p);
	}
	/**
	 * Deletes the contents depth first, then the .psc directory and this directory itself. Each
	 * file goes through delete, which also drops its entry, and listFiles skips .psc.
	 */
	public void deleteR() {
		LFile[] lfs = this.listFiles();
		for (int i=0; i< lfs.length; i++) {
			if (lfs[i].isDirectory()) {
				lfs[i].deleteR();
			} else {
				lfs[i].delete();
			}
		}
		// The .psc contents are removed with plain File.delete and no entry updates. They must go
		// before psc.delete, because File.delete does not remove a non-empty directory.
		File psc = new File(this,".psc");
		File[] pscFiles = psc.listFiles();
		for (int i=0; pscFiles != null && i< pscFiles.length; i++) {
			pscFiles[i].delete();
		}
		psc.delete();
		// This is LFile.delete, so it also drops this directory's row from its parent's entries.
		this.delete();
	}
	public void deleteFromEntries() {
		// Loads all rows as setEntryTime does and passes them to deleteFromEntries2. When the
		// parent has no .psc, the directory is created and an empty entries file is written, so
		// deleting a file can create .psc in its parent.
		try {
			File f = getParentFile();
			File ff = new File(f,".psc");
			if (!ff.exists()) {
				ff.mkdir();
				deleteFromEntries2(new Hashtable<String,String[]>());
				return;
			}
			Hashtable<String,String[]> entries = new Hashtable<String,String[]>();
			File fff = new File(ff,"entries");
			if (fff.exists()) {
				FileReader fr = new FileReader(fff);
				BufferedReader br = new BufferedReader(fr);
				String s = null;
	    		while ((s=br.readLine())!=null) {
	    			StringTokenizer st = new StringTokenizer(s,"/");
	    			String name = st.nextToken();
	    			String[] syncTimeAndStatus = new String[2];
	    			syncTimeAndStatus[0] = st.nextToken();
	    			syncTimeAndStatus[1] = st.nextToken();
	    			entries.put(name,syncTimeAndStatus);
	    		}
	    		br.close();
	    		deleteFromEntries2(entries);
	    		return;
			} else {
				deleteFromEntries2(entries);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	void deleteFromEntries2(Hashtable<String, String[]> entries) {
		try {
			// Removing a name that is not present changes nothing, and the file is still rewritten
			// with the same rows.
			entries.remove(getName());
			String[] syncTimeAndStatus = new String[2];
			
			File f = getParentFile();
			File ff = new File(f,".psc/entries");
			FileWriter fw = new FileWriter(ff);
			BufferedWriter bw = new BufferedWriter(fw);
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String name = e.nextElement();
				syncTimeAndStatus = entries.get(name);
				bw.write(name+"/"+syncTimeAndStatus[0]+"/"+syncTimeAndStatus[1]+"\n");
			}
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes this file from the parent's .psc/entries, then deletes it.
	 */
	@Override
	public boolean delete() {
		// The row is removed first and stays removed even when super.delete returns false.
		deleteFromEntries();
		return super.delete();
	}
}
