/*
 * Wraps a file or folder on a remote web site, reached through a server-side sync tool, behind a
 * File-like API. init must run first: it sets the shared static toolURL, topURL and Basic
 * credentials that both constructors and every request read. Each instance holds its full URL and
 * its path relative to topURL. Query methods send the encoded path to a tool endpoint through get,
 * which returns the first line of the reply, and map the literal answers true, false, error or a
 * number to a result or a PFileException. getToFile and putFromFile move content by streaming
 * bytes over HTTP GET and PUT.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A file or folder on a Plone site, accessed through the plone_sync tool.
 */
public class PFile {
	/**
	 * Tool endpoint URL returned by init; every query request is built on it.
	 */
	static String toolURL = null;
	/**
	 * toolURL with its last path segment removed; instance paths are taken relative to it, and
	 * content URLs are built on it.
	 */
	static String topURL = null;
	/**
	 * Base64 of username:password for the Basic Authorization header, or null to send none. init
	 * sets it only when a username is given and never clears it.
	 */
	static String authBase64 = null;
	String url = null;
	/**
	 * url with the topURL prefix cut off, keeping its leading '/'.
	 */
	String path = null;
	/**
	 * @param username user name for basic authentication, or null for none.
	 * @param password password for basic authentication; null is taken as empty.
	 */
	public static boolean init(String url, String username, String password) {
		try {
			if (username != null && password == null) {
				password = "";
			}
			if (username != null) {
			    Base64.Encoder encoder = Base64.getEncoder();
    	        // getBytes uses the platform default charset for the credentials.
    	        byte[] b = (username + ":" + password).getBytes();
    	        authBase64 = encoder.encodeToString(b);
			}

			// Trailing '/' is stripped before the tool path is appended. The trimmed first reply
			// line becomes toolURL; for a reply a/b/tool, topURL becomes a/b. Any exception prints
			// its trace and returns false.
			url = url.trim();
			while (url.endsWith("/")) {
				url = url.substring(0,url.length()-1);
			}
			URL u = new URL(url+"/plone_sync/absoluteURLOfPloneSyncTool");
			HttpURLConnection c = (HttpURLConnection)u.openConnection();
			if (authBase64 != null)
	            c.setRequestProperty("Authorization", "Basic " + authBase64);
            InputStream is = c.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String s = br.readLine();
            toolURL = s.trim();
			topURL = toolURL.substring(0,toolURL.lastIndexOf("/"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * @param url absolute URL of a file or folder below the site's top URL.
	 */
	public PFile(String url) {
		// Requires topURL from init. With topURL a/b and url a/b/docs/x/, the stored url is
		// a/b/docs/x and path is /docs/x. A url outside topURL only prints a notice; path is still
		// cut at topURL's length.
		url = url.trim();
		while (url.endsWith("/")) {
			url = url.substring(0,url.length()-1);
		}
		if (!url.startsWith(topURL)) {
			System.out.println("PFile. ????"+url);
		}
		path = url.substring(topURL.length());
		this.url = url;
	}
	/**
	 * @param pf parent folder
	 * @param name file name
	 */
	public PFile(PFile pf, String name) {
		// Leading and trailing '/' are stripped from name, so /f.txt/ under the folder a/b/docs
		// gives a/b/docs/f.txt. topURL must be set, because path is derived as in the other
		// constructor.
		name = name.trim();
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		while (name.endsWith("/")) {
			name = name.substring(0,name.length()-1);
		}
		this.url = pf.url+"/"+name;
		this.path = url.substring(topURL.length());
	}
	/** Returns the last segment of the URL, or null if it has no '/'.
	 */
	public String getName() {
	    int i = this.url.lastIndexOf("/");
	    if (i == -1)
	        return null;
	    return this.url.substring(i+1);
	}
	@Override
	public String toString() {
		return url;
	}
	/** Percent-encodes a path for a URL, keeping its '/' separators. */
	static String encode(String path) {
		// URLEncoder uses form encoding, turning a space into '+' and '/' into %2F. A literal '+'
		// is already %2B by then, so replacing '+' afterwards touches only spaces, and restoring
		// %2F keeps the path segments: /my docs/a+b becomes /my%20docs/a%2Bb.
		return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
	}
	public boolean exists() throws PFileException {
		// A null reply means the request or the read failed; any answer other than true or false
		// is taken as a permission problem.
		String s = get(toolURL+"/exists?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("true")) {return true;}
		else if (s.equals("false")) {return false;}
		else {throw new PFileException("no permission?");}
	}
	public boolean mkdir() throws PFileException {
		// Only true counts as success; false or any other answer throws, so this method never
		// returns false.
		String s = get(toolURL+"/mkdir?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("true")) {return true;}
		else {throw new PFileException("no permission, or no parent?");}
	}
	public boolean isDirectory() throws PFileException {
		String s = get(toolURL+"/isDirectory?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("true")) {return true;}
		else if (s.equals("false")) {return false;}
		else {throw new PFileException("no permission, or not exists?");}
	}
	public boolean isFile() throws PFileException {
		String s = get(toolURL+"/isFile?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("true")) {return true;}
		else if (s.equals("false")) {return false;}
		else {throw new PFileException("no permission, or not exists?");}
	}
	public long lastModified() throws PFileException {
		String s = get(toolURL+"/lastModified?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		// error means the tool refused or found nothing; any other non-numeric reply throws rather
		// than returning a value.
		if (s.equals("error")) {throw new PFileException("no permission, or not exists?");}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new PFileException("unknown error?");
		}
	}
	public boolean setLastModified(long l) throws PFileException {
		String s = toolURL+"/setLastModified?path="+encode(path);
		s += "&modTime="+l;
		s = get(s);
		if (s == null) {
			throw new PFileException("network error?");
		}
		if (s.equals("error")) {
			throw new PFileException("no permission, or not exists?");
		}
		if (s.equals("true")) {
			return true;
		}
		throw new PFileException("unknown error?");
	}
	public String[] list() throws PFileException {
		// The tool answers with each name preceded by '/', for example /a/b.txt/c for three
		// children, or a lone / for none. After the leading '/' is dropped, split yields the
		// names; split drops trailing empty strings, but a doubled '/' in the middle leaves an
		// empty name.
		String s = get(toolURL+"/listFiles?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("error")) {throw new PFileException("no permission, or not exists?");}
		if (s.equals("/")) {return new String[0];}//empty directory.
		if (s.startsWith("/")) {
			s = s.substring(1);//drop the leading '/'.
			return childNames(s.split("/"));
		}
		throw new PFileException("unknown error?");
	}
	/** Keeps only names that denote an entry directly inside this folder. */
	private static String[] childNames(String[] names) {
		// Names come from a split on '/', so the separator test can only remove something where
		// File.separatorChar is not '/', such as a name holding a backslash where that is the
		// separator.
		List<String> ret = new ArrayList<String>();
		for (String n : names) {
			if (n.equals(".") || n.equals("..") || n.indexOf(File.separatorChar) != -1)
				continue;
			ret.add(n);
		}
		return ret.toArray(new String[0]);
	}
	public PFile[] listFiles() throws PFileException {
		// Each child is built with the folder-plus-name constructor, so its url is this url, a '/'
		// and the name.
		String[] s = list();
		PFile[] pfs = new PFile[s.length];
		for (int i=0; i< s.length; i++) {
			pfs[i] = new PFile(this,s[i]);
		}
		return pfs;
	}
	public String[] listRemoved() throws PFileException {
		// Same reply format as list, from the getRemoved endpoint; a lone / means nothing is
		// removed.
		String s = get(toolURL+"/getRemoved?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("error")) {throw new PFileException("no permission, or not exists?");}
		if (s.equals("/")) {return new String[0];}//nothing removed.
		if (s.startsWith("/")) {
			s = s.substring(1);//drop the leading '/'.
			return childNames(s.split("/"));
		}
		throw new PFileException("unknown error?");
	}
	/**
	 * Lists the removed files of this directory on the site.
	 */
	public PFile[] listRemovedFiles() throws PFileException {
		String[] ss = listRemoved();
		PFile[] ret = new PFile[ss.length];
		for (int i=0; i< ss.length; i++) {
			ret[i] = new PFile(this,ss[i]);
		}
		return ret;
	}
	public boolean isRemoved() throws PFileException {
		String s = get(toolURL+"/isRemoved?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("error")) {throw new PFileException("no permission, or no parent?");}
		if (s.equals("true")) {return true;}
		else if (s.equals("false")) {return false;}
		else {throw new PFileException("unknown error?");}
	}
	public long getRemovedTime() throws PFileException {
		String s = get(toolURL+"/getRemovedTime?path="+encode(path));
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("error")) {throw new PFileException("no permission, or no parent, or not removed?");}
		try {
			// Unlike lastModified, a non-numeric reply returns -1 here instead of throwing.
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	public boolean delete() throws PFileException {
		String s = get(toolURL+"/delete?path="+encode(path));
		// Only error throws; any reply other than true, including false, returns false.
		if (s == null) {throw new PFileException("network error?");}
		if (s.equals("error")) {throw new PFileException("no permission, not exists?");}
		if (s.equals("true")) {return true;}
		return false;
	}
	public static long siteCurrentTime() throws PFileException {
		// Builds its request without get, so any failure other than PFileException becomes network
		// error, including an empty reply that fails at trim. The PFileException catch comes first
		// so that the unknown error for a non-numeric reply is rethrown as it is.
		try {
			String s = toolURL+"/siteCurrentTime";
			URL url = new URL(s);
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			if (authBase64 != null)
	            c.setRequestProperty("Authorization", "Basic " + authBase64);
            InputStream is = c.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            s = br.readLine();
            s = s.trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
        		throw new PFileException("unknown error?");
            }
		} catch (PFileException e) {
			throw e;
		} catch (Exception e) {
    		throw new PFileException("network error?");
		}
	}
	/** Returns the trimmed first line of the response, or null on any error. */
	String get(String urlString) {
		// getInputStream throws for HTTP error statuses, and an empty body makes readLine return
		// null so trim fails; both end in null, which callers report as network error. Only the
		// first line is read.
		try {
			URL url = new URL(urlString);
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			if (authBase64 != null)
			    c.setRequestProperty("Authorization", "Basic " + authBase64);
            InputStream is = c.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String s = br.readLine();
            br.close();
            s = s.trim();
            return s;
		} catch (Exception e) {
			return null;
		}
	}
	public boolean getToFile(File f) throws PFileException {
		try {
	    	  // Joins topURL, the encoded parent path, /externalEdit_/ and the encoded name: the
	    	  // path /docs/a b.txt gives topURL followed by /docs/externalEdit_/a%20b.txt.
	    	  String s = topURL+encode(path.substring(0,path.lastIndexOf("/")));
	    	  s += "/externalEdit_/";
	    	  s += encode(this.getName());
			URL url = new URL(s);
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			if (authBase64 != null)
			    c.setRequestProperty("Authorization", "Basic " + authBase64);
			
            // the externalEdit_ response starts with a header block ended by an empty line; skip it.
            InputStream is = c.getInputStream();
            // b is true right after a '\n' byte and any other byte clears it, so the loop stops
            // only at two '\n' bytes in a row. For k:v\n\nDATA it stops after the second '\n', and
            // DATA is copied. A blank line sent as \r\n does not stop it, because '\r' clears b.
            // If the stream ends first, f is written empty.
            boolean b = false;
            int i = 0;
        	while ((i = is.read()) != -1) {
        		if (i != '\n') {
        			b = false;
        			continue;
        		}
        		if (b == true) break;
        		b = true;
        	}
    	    // FileOutputStream replaces any existing content of f.
    	    FileOutputStream fos = new FileOutputStream(f);
    	    int length = 0;
    	    byte[] buffer = new byte[1024];
    		while ((length = is.read(buffer)) != -1) {
    			fos.write(buffer, 0, length);
    		}
    		fos.close();
    		is.close();
    		return true;
		} catch (Exception e) {
			  System.out.println("----------");
			  e.printStackTrace();
			  System.out.println("----------");
    		throw new PFileException("["+this.getName()+"] network error?");
		}
	}
	public boolean putFromFile(File f) throws PFileException {
		try {
			// The PUT goes to the content URL, topURL plus the encoded path, not to the tool; the
			// file bytes form the whole request body.
			URL u = new URL(topURL+encode(path));
			HttpURLConnection c = (HttpURLConnection)u.openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			if (authBase64 != null)
			    c.setRequestProperty("Authorization", "Basic " + authBase64);
			c.connect();
    	    OutputStream os = c.getOutputStream();
    	    FileInputStream fis = new FileInputStream(f);
    	    int length = 0;
    	    byte[] buffer = new byte[1024];
    		while ((length = fis.read(buffer)) != -1) {
    			os.write(buffer, 0, length);
    		}
    		fis.close();
    		os.close();
    		// The status is read after the body stream is closed. Any code outside 200–299 becomes
    		// a PFileException carrying the code, and the first catch rethrows it unchanged rather
    		// than letting the generic catch turn it into network error.
    		int i = c.getResponseCode();
    		c.disconnect();
    		if (i >= 200 && i < 300) {
    			return true;
    		}
    		throw new PFileException("["+this.getName()+"] http error. errorcode is "+i);
		} catch (PFileException e) {
			throw e;
		} catch (Exception e) {
    		throw new PFileException("network error?");
		}
	}
}
