/*
 * Lists the local machine's filesystem roots, the entries of one folder, or the subfolders of one
 * folder, and returns each result as a JSON string built with Gson. Each public getter wraps an
 * inner PrivilegedAction in AccessController.doPrivileged. The folder actions read the shared
 * fields targetPath, startIndex and limit, so a caller sets those fields before calling
 * getFileList or getDirList. Each action returns either a success object serialized to JSON or, on
 * any exception, a JsonFault with error code "110" and the exception text.
 */
package components;

import com.google.gson.Gson;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class Client extends Applet {
	private static final long serialVersionUID = -4330651350008262986L;
	private static final String DEFAULT_PATH = "C:\\";
	/**
	 * Folder read by both FileListAction and DirListAction; it starts at DEFAULT_PATH.
	 */
	public String targetPath = DEFAULT_PATH;
	/**
	 * startIndex and limit page the output of FileListAction only; DirListAction ignores them.
	 */
	public int startIndex = 0;
	public int limit = 1000;

	@Override
	public void init() {
		System.out.println("initializing ...");
	}
	
	public void start() {
		System.out.println("starting...");
		// Lists DEFAULT_PATH (or whatever targetPath holds) once at start; the JSON is only
		// printed to the console by the action and the return value is dropped.
		this.getFileList();
	}
	
	public void stop() {
		System.out.println("stoping...");
	}
	
	public void destroy() {
		System.out.println("preparing for unloading...");
	}
	
	/**
	 * 获得磁盘列表(C 、D、E..)
	 * @return	返回JSON LIST
	 */
	public String getDiskList() {	
		System.out.println("getDisklist");
		 PrivilegedAction action = new RootAction();
	     // Runs the action with the applet's own permissions; the cast holds because RootAction
	     // returns a String on both its success and failure paths.
	     return (String) AccessController.doPrivileged(action);
	}
	
	public String getFileList(){
		System.out.println("getFileList");
		 PrivilegedAction action = new FileListAction();
	     return (String) AccessController.doPrivileged(action);
	}
	
	public String getDirList() {
		System.out.println("getDirList");
		PrivilegedAction action = new DirListAction();
		return (String) AccessController.doPrivileged(action);
	}
	
	/**
	 * Fields are written only through the constructor and read by Gson reflection, so their names
	 * become the JSON keys name, path, cls and type.
	 */
	class DiskFolder {
		private String name;
		private String path;
		private int cls;
		private int type;
		public DiskFolder(String name, String path, int cls, int type) {
			this.name = name;
			this.path = path;
			this.cls = cls;
			this.type = type;
		}
	}
	
	/**
	 * Serializes as success plus a disks array; if setList is never called, Gson leaves the null
	 * disks field out of the JSON.
	 */
	public class DiskJsonSuccess {
		private boolean success;
		private ArrayList<DiskFolder> disks;
		public DiskJsonSuccess(Boolean result) {
			this.success = result;
		}
		public void setList(ArrayList<DiskFolder> collection) {
			this.disks = collection;
		}
	}
	
	/**
	 * Shared failure shape for all three actions: success false, an error code and the exception
	 * text.
	 */
	public class JsonFault {
		private boolean success;
		private String error_code;
		private String error_msg;
		public JsonFault(Boolean result, String error_code, String error_msg) {
			this.success = result;
			this.error_code = error_code;
			this.error_msg = error_msg;
		}
	}
	
	public class RootAction implements PrivilegedAction {
		public Object run() {
			String result = null;
			Gson gson = new Gson();
			DiskJsonSuccess disk = new DiskJsonSuccess(true);
		      try {
		    	  File[] root = File.listRoots();
		    	  ArrayList<DiskFolder> collection = new ArrayList<DiskFolder>();
		        for (int i = 0; i < root.length; i++) {
		        	String absPath = root[i].getAbsolutePath();
		        	// 2: writable, 1: read-only, 0: no access
		        	int cls = 0;
		        	// canWrite is tested first, so a writable root gets 2 whether or not canRead
		        	// is also true.
		        	if (root[i].canWrite())
		        		cls = 2;
		        	else if (root[i].canRead())
		        		cls = 1;
		        	else
		        		cls = 0;
		        	// Every root gets the constant type 4, while DirListAction marks subfolders
		        	// with 2.
		        	int type = 4;
		        	// The absolute root path serves as both the display name and the path.
		        	collection.add(new DiskFolder(absPath, absPath, cls, type));
		        }
		        disk.setList(collection);
		        String gjson = gson.toJson(disk);
		        System.out.println("Using Gson.toJson() : " + gjson);
		        result = gjson;
		        return result;
		      } catch(Exception e) {
		    	  JsonFault jfault = new JsonFault(false, "110", e.toString());
		    	  String gjson = gson.toJson(jfault);
			      System.out.println("Using Gson.toJson() : " + gjson);
			      result = gjson;
		      }
		      return result;
		}

	}
	
	class LocalFolder {
		private String name;
		private String type;
		private int folder;
		private long filesize;
		private String last;
		private String permission;
		public LocalFolder(String name, String type, int folder, long filesize, String last, String permission) {
			this.name = name;
			this.type = type;
			this.folder = folder;
			this.filesize = filesize;
			this.last = last;
			this.permission = permission;
		}
	}
	
	public class FolderJsonSuccess {
		private boolean success;
		/**
		 * All and Total are both set to the raw entry count before paging and hidden-entry
		 * filtering. With 12 entries and startIndex 10, both are 12 while datas holds at most 2
		 * items.
		 */
		private int All = 0;
		private int Total = 0;
		private ArrayList<LocalFolder> datas;
		public FolderJsonSuccess(Boolean result) {
			this.success = result;
		}
		public void setList(ArrayList<LocalFolder> collection) {
			this.datas = collection;
		}
		public void setAll(int all) {
			this.All = all;
		}
		public void setTotal(int total) {
			this.Total = total;
		}
	}
	
	/**
	 * Runs the Windows dir command with /tc and takes the first token of the sixth output line. It
	 * parses that token as a short date in the default locale and reformats it in the same pattern
	 * as getLastModifiedDate.
	 */
	public String getFileCreateTime(File file) {
		System.out.println("getFileCreateTime");
	    String result = "";
	    try {
	    	String filePath = file.getAbsolutePath();
	    	System.out.println("filePath :" + filePath);
	        Process dirProcess = Runtime.getRuntime().exec("cmd.exe /c dir \"" + filePath + "\" /tc" );
	        // Get its input stream - where the results will be
	        BufferedReader in = new BufferedReader(new InputStreamReader(dirProcess.getInputStream()));
	        // Skip the header lines of the dir output
	        for (int i = 0; i < 5; i++) {
	        	// Discards the five lines dir prints before the entry line; a different output
	        	// layout would make the wrong line be read.
	        	in.readLine();
	        }
	        String fileLine = in.readLine();
	        in.close();
	        StringTokenizer st = new StringTokenizer(fileLine);
	        result = st.nextToken();
	    }
	    catch(Exception e) {
	    	System.out.println("getFileCreateTime error:" + e.getMessage());
	    	// After any failure result is "", and parsing "" below throws a ParseException, so the
	    	// method returns "".
	    	result = "";
	    }
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.getDefault());
	    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
	    try {
	    //Date to Calendar
	    	Date d = df.parse(result);
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.setTime(d);
	    	result = sdf.format(calendar.getTime());
	    } catch (ParseException e) {
	    	e.printStackTrace();
	    }
	    return result;
	}
	
	private String getLastModifiedDate(File file) {
		System.out.println("getLastModifiedDate");
		// File.lastModified returns 0 for a missing file or an I/O error, which formats as the
		// epoch in the default time zone.
		long datetime = file.lastModified();
		Date d = new Date(datetime);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.getDefault());
		String dateString = sdf.format(d);
		return dateString;
	}
	          
	public class FileListAction implements PrivilegedAction {
		public Object run() {
			String result = null;
			String fileList = "";
			Gson gson = new Gson();
			FolderJsonSuccess flists = new FolderJsonSuccess(true);
		      try {
		    	System.out.println("targetPath:" + targetPath);
		        File folder = new File(targetPath);
		        // list() returns null when targetPath is not a readable directory; list.length
		        // then throws a NullPointerException, which the catch turns into a JsonFault.
		        String[] list = folder.list(); 
		        flists.setAll(list.length);
		        flists.setTotal(list.length);
		        ArrayList<LocalFolder> collection = new ArrayList<LocalFolder>();
		        System.out.println("list.length:" + list.length);
		        int count = 0;
		        for (int i = 0; i < list.length; i++) {
		        	// Skipping is by raw index, so hidden entries before startIndex still count
		        	// toward it.
		        	if (i < startIndex)
		        		continue;
		        	// count only grows when an entry is added, so skipped hidden or failing
		        	// entries do not use up the limit. A page can therefore span more than limit
		        	// raw indices.
		        	if (count >= limit)
		        		break;
		            File tempFile = new File(folder, list[i]);
		            String name = tempFile.getName();
		            System.out.println("name:" + name);
		            String type = "";
		            int fvalue = 0;
		            System.out.println("isHidden:" + tempFile.isHidden());
		            if (tempFile.isHidden())
		            	continue;
		            if (tempFile.isDirectory()) {
		            	type = "dir";
		            	fvalue = 1;
		            }
		            else {
		            	// The type is the text after the last dot: "archive.tar.gz" gives "gz",
		            	// and "README" gives "unknown". Directories get "dir" and folder 1
		            	// instead.
		            	int findex = name.lastIndexOf('.');
		            	if (findex != -1)
		            		type = name.substring(findex + 1);
		            	else
		            		type = "unknown";
		            }
		            System.out.println("type:" + type);
		            
		            System.out.println("folder:" + fvalue);
		            // File.length is unspecified for directories, so filesize is only meaningful
		            // for files.
		            long filesize = tempFile.length();
		            System.out.println("filesize:" + filesize);
		            String last = "";
		            try {
			            	last = getLastModifiedDate(tempFile);
		            System.out.println("The file was last modified on: " + last);
		            }
		            catch (Exception e) {
		            	// An entry whose date cannot be formatted is dropped without counting
		            	// toward limit.
		            	continue;
		            }
		            // The flags are appended in r, w, x order, so a readable and writable
		            // non-executable file gets "rw", and a file with none of them gets "".
		            String permission = "";
		            if (tempFile.canRead())
		            	permission += "r";
		            if (tempFile.canWrite())
		            	permission += "w";
		            if (tempFile.canExecute())
		            	permission += "x";
		            System.out.println("permission: " + permission);

		            collection.add(new LocalFolder(name, type, fvalue, filesize, last, permission));
		            // The comma-joined name list is only logged and is not part of the JSON.
		            fileList += list[i] + ",";
		            count = count + 1;
		        }
		        System.out.println("fileList:" + fileList);
		        flists.setList(collection);
		        String gjson = gson.toJson(flists);
		        System.out.println("Using Gson.toJson() : " + gjson);
		        result = gjson;
        		return result;
		      } catch(Exception e) {
		    	  System.out.println("'" + targetPath + "'此資料夾不存在");
		    	  JsonFault jfault = new JsonFault(false, "110", e.toString());
		    	  String gjson = gson.toJson(jfault);
			      System.out.println("Using Gson.toJson() : " + gjson);
			      result = gjson;
		      }
		      return result;
		}
	}
	
	class LocalDir {
		private String name;
		private String path;
		private int cls;
		private int type;
		public LocalDir(String name, String path, int cls, int type) {
			this.name = name;
			this.path = path;
			this.cls = cls;
			this.type = type;
		}
	}
	
	public class DirJsonSuccess {
		private boolean success;
		private ArrayList<LocalDir> local_folders;
		public DirJsonSuccess(Boolean result) {
			this.success = result;
		}
		public void setList(ArrayList<LocalDir> collection) {
			this.local_folders = collection;
		}
	}
	public class DirListAction implements PrivilegedAction {
		public Object run() {
			String result = null;
			Gson gson = new Gson();
		      try {
		        File folder = new File(targetPath);
		        // Unlike FileListAction, this loop applies no paging and no hidden filter; it
		        // returns every subfolder and skips plain files.
		        String[] list = folder.list(); 
		        ArrayList<LocalDir> collection = new ArrayList<LocalDir>();
		        DirJsonSuccess dir = new DirJsonSuccess(true);
		        for (int i = 0; i < list.length; i++) {
		            File tempFile = new File(folder, list[i]);
		            if (tempFile.isDirectory()) {
		            	String name = list[i];
			        	String absPath = tempFile.getAbsolutePath();
			        	// 2: writable, 1: read-only, 0: no access
			        	int cls = 0;
			        	// Uses the same writable, read-only or no-access ladder as RootAction.
			        	if (tempFile.canWrite())
			        		cls = 2;
			        	else if (tempFile.canRead())
			        		cls = 1;
			        	else
			        		cls = 0;
			        	int type = 2;
			        	collection.add(new LocalDir(name, absPath, cls, type));
		            }
		        }
		        dir.setList(collection);
		        String gjson = gson.toJson(dir);
			    System.out.println("Using Gson.toJson() : " + gjson);
		        result = gjson;
		        return result;
		      } catch(Exception e) {
		    	  JsonFault jfault = new JsonFault(false, "110", e.toString());
		    	  String gjson = gson.toJson(jfault);
			      System.out.println("Using Gson.toJson() : " + gjson);
			      result = gjson;
		      }
		      return result;
		}
	}

}
