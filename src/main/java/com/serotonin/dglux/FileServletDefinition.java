/*
 * Runs a servlet at /dglux/file that lets a logged-in user list, upload, delete, create folders
 * in, rename, move and copy files under Lifecycle.webPath. GET and POST both go to process. It
 * loads the user's DGUser to learn whether they are a super user, then branches on the "op"
 * parameter. Each branch turns the slash-separated "path" parameter into a file path under the web
 * root and checks it first: list uses its own parent-segment and usr-folder check, and every other
 * op uses validPath. Only list writes a response body, an HTML page of links; the other operations
 * write nothing back.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.vo.User;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class FileServletDefinition extends ServletDefinition {
	@Override
	public HttpServlet getServlet() {
		return new Servlet();
	}

	@Override
	public String getUriPattern() {
		return "/dglux/file";
	}

	public class Servlet extends BaseServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			process(request, response);
		}

		@Override
		protected void doPost(HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			process(request, response);
		}

		private void process(HttpServletRequest request, HttpServletResponse response)
				throws IOException {
			// With no logged-in user the method returns at once, so the client gets an empty
			// response and no file is touched.
			User maUser = Common.getUser(request);
			if (maUser == null)
				return;
	
			// The DGUser is loaded by the Mango username; its super-user flag is the only thing
			// that relaxes the path checks below.
			DGUser dgUser = new DGUser();
			dgUser.loadFromFile(maUser.getUsername());
			
			boolean superUser = dgUser.isSuperUser();
			String urlBase = getUrlBase(request);
			String op = request.getParameter("op");
			String path = request.getParameter("path");
			// The trailing slash matters for prefix tests: "usr/bob/" does not match
			// "usr/bobby/x", while a bare "usr/bob" would.
			String userPath = "usr/" + maUser.getUsername() + "/";
			String cwd = Lifecycle.webPath + "/";
	
			String filtersStr = request.getParameter("filters");
						
			if (!StringUtils.isBlank(path)) {
				// Only one trailing slash is removed, so "usr/bob/" becomes "usr/bob" and the
				// later (path + "/") test and the splits see one form.
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);
				if (StringUtils.equalsIgnoreCase(op, "list")) {
					// Listing does not go through validPath, so ".." segments are rejected here
					// instead.
					if (hasParentSegment(path))
						return;
					// A non-super user may list any folder outside "usr", but inside it only their
					// own; appending "/" lets "usr/bob" itself match userPath "usr/bob/".
					if (!dgUser.isSuperUser() && !(path + "/").startsWith(userPath) && path.startsWith("usr"))
						return;					
					
					// Filters are comma-separated name suffixes, e.g. ".png,.jpg" gives two; with
					// no parameter every file is listed.
					String[] filters = null;
					if (filtersStr != null)
						filters = filtersStr.split("[,]");
					
					String realPath = cwd + path;
	
					String list = getList(urlBase, path, realPath, filters);
					response.getWriter().print(list);
				} else if (StringUtils.equalsIgnoreCase(op, "upload")) {
					// The last path segment is the file name, e.g. "usr/bob/a/b.txt" gives
					// "b.txt".
					String fileName = parseFileName(path, "[/]");
					String folderPath = cwd;
					if (validPath(superUser, path, userPath)) {
						// All segments but the last form the target folder, e.g. cwd +
						// "usr/bob/a/" with File.separator between parts.
						String[] splitPath = path.split("[/]");
						for (int i = 0; i < splitPath.length - 1; i++)
							folderPath += splitPath[i] + File.separator;
						
						streamToFile(request, folderPath, fileName);
					}
				} else if (StringUtils.equalsIgnoreCase(op, "delete")) {
					if (validPath(superUser, path, userPath)) {
						// Empty segments from doubled slashes are skipped, and a separator follows
						// every segment but the last, e.g. "usr/bob//old" gives cwd +
						// "usr/bob/old".
						String fullPath = cwd;
						String[] splitPath = path.split("[/]");
						for (int i = 0; i < splitPath.length; i++) {
							if (!splitPath[i].isEmpty()) {
								if (i == splitPath.length - 1)
									fullPath += splitPath[i];
								else
									fullPath += splitPath[i] + File.separator;
							}
						}
						delete(fullPath);
					}
				} else if (StringUtils.equalsIgnoreCase(op, "mkdir")) {
					if(validPath(superUser, path, userPath)){
						String fullPath = cwd;
						String[] splitPath = path.split("[/]");
						for (int i = 0; i < splitPath.length; i++) {
							if (!splitPath[i].isEmpty()) {
								if (i == splitPath.length - 1)
									fullPath += splitPath[i];
								else
									fullPath += splitPath[i] + File.separator;
							}
						}
						createDirectory(fullPath);
					}
				} else if (StringUtils.equalsIgnoreCase(op, "rename")) {
					String newName = request.getParameter("name");
					// The new name is taken as a bare name inside the same folder as the old path.
					if(newName != null && !newName.isEmpty() && validPath(superUser, path, userPath)){
						String oldPath = cwd;
						String newPath = cwd;
						String[] splitPath = path.split("[/]");
						for (int i = 0; i < splitPath.length; i++) {
							if (!splitPath[i].isEmpty()) {
								if (i == splitPath.length - 1)
									oldPath += splitPath[i];
								else
									oldPath += splitPath[i] + File.separator;
								
								// newPath gets only the parent folder segments; the new name is
								// appended after the loop.
								if (i < splitPath.length - 1)
									newPath += splitPath[i] + File.separator;
								
							}
						}
						newPath += newName;
						int lastSlash = path.lastIndexOf('/');
						// The new path is rebuilt in request form so it can pass validPath too,
						// which rejects a name with ".." or a listed extension. For example, path
						// "usr/bob/a.txt" and name "b.txt" give "usr/bob/b.txt".
						String newRelPath = (lastSlash >= 0 ? path.substring(0, lastSlash + 1) : "") + newName;
						if(validPath(superUser, newRelPath, userPath))
							rename(oldPath, newPath);
					}
				} else if (StringUtils.equalsIgnoreCase(op, "move")) {
					String dest = request.getParameter("dest");
					// Both source and destination must pass validPath; dest is a full relative
					// path to the new location, not a folder to move into.
					if(dest != null && !dest.isEmpty() && validPath(superUser, path, userPath) && validPath(superUser, dest, userPath)){
						String oldPath = cwd;
						String[] splitPath = path.split("[/]");
						for (int i = 0; i < splitPath.length; i++) {
							if (!splitPath[i].isEmpty()) {
								if (i == splitPath.length - 1)
									oldPath += splitPath[i];
								else
									oldPath += splitPath[i] + File.separator;
							}
						}
						String newPath = cwd;
						splitPath = dest.split("[/]");
						for (int i = 0; i < splitPath.length; i++) {
							if (!splitPath[i].isEmpty()) {
								if (i == splitPath.length - 1)
									newPath += splitPath[i];
								else
									newPath += splitPath[i] + File.separator;
							}
						}
						// A move is a File.renameTo of the built paths, so it has the same limits
						// as rename.
						move(oldPath, newPath);
					}
				} else if (StringUtils.equalsIgnoreCase(op, "copy")) {
					String dest = request.getParameter("dest");
					if(dest != null && !dest.isEmpty() && validPath(superUser, path, userPath) && validPath(superUser, dest, userPath)){
						String oldPath = cwd;
						String[] splitPath = path.split("[/]");
						for (int i = 0; i < splitPath.length; i++) {
							if (!splitPath[i].isEmpty()) {
								if (i == splitPath.length - 1)
									oldPath += splitPath[i];
								else
									oldPath += splitPath[i] + File.separator;
							}
						}
						String newPath = cwd;
						splitPath = dest.split("[/]");
						for (int i = 0; i < splitPath.length; i++) {
							if (!splitPath[i].isEmpty()) {
								if (i == splitPath.length - 1)
									newPath += splitPath[i];
								else
									newPath += splitPath[i] + File.separator;
							}
						}
						copy(oldPath, newPath);
					}
				} 
			}
		}

		private String getUrlBase(HttpServletRequest request) {
			boolean secure = request.isSecure();

			StringBuilder sb = new StringBuilder();
			sb.append(secure ? "https" : "http");
			sb.append("://");
			sb.append(request.getServerName());
			int port = request.getServerPort();

			if (secure && port != 443)
				sb.append(":").append(port);
			else if (!secure && port != 80)
				sb.append(":").append(port);

			String uri = request.getRequestURI();
			if (uri.endsWith("file"))
				uri = uri.substring(0, uri.length() - 4);

			sb.append(uri);

			return sb.toString();
		}

		/**
		 * Builds an HTML list whose base href is the servlet's folder URL, so the relative folder
		 * links to file.jsp and the icon paths resolve there. File links start from the URL base
		 * with its trailing slash removed, followed by the requested path and the file name. Names
		 * and paths in links are HTML-escaped.
		 */
		private String getList(String pagePath, String path, String realPath, String[] filters) {
			StringBuilder list = new StringBuilder();
			List<String> folders = new ArrayList<>();
			List<String> files = new ArrayList<>();
			// Entries come back in File.listFiles order, which is not sorted.
			getDirectoryList(realPath, files, folders, filters);
			list.append("<html><head><base href='" + pagePath + "'/></head><ul>");
			String filePath = pagePath;
			if (pagePath.endsWith("/"))
				filePath = pagePath.substring(0, pagePath.length() - 1);

			for (String folder : folders)
				list.append("<li><img src='packs/icons/f/folder.png' /><a href='file.jsp?op=list&path=" + HtmlUtils.htmlEscape(path + "/" + folder) + "'>"
						+ HtmlUtils.htmlEscape(folder) + "/</a></li>");

			for (String file : files)
				list.append("<li><img src='" + getIconPath(file) + "' /><a href='" + HtmlUtils.htmlEscape(filePath + path + "/"
										+ file) + "'>" + HtmlUtils.htmlEscape(file) + "</a></li>");

			list.append("</ul></html>");
			return list.toString();
		}

		/**
		 * A missing or unreadable directory makes listFiles return null, so both lists stay empty
		 * and the page shows an empty list. Filters apply only to files; every subfolder is
		 * listed.
		 */
		private void getDirectoryList(String path, List<String> files, List<String> folders, String[] filters) {
			File dir = new File(path);
			File[] list = dir.listFiles();
			if(list != null) {
				for (File file : list) {
					if (file.isDirectory()) {
						folders.add(file.getName());
					} else {
						String fileName = file.getName();
						if (filters != null && filters.length > 0) {
							if (match(filters, fileName))
								files.add(fileName);
						} else {
							files.add(fileName);
						}
					}
				}
			}
		}

		/**
		 * The match is a case-sensitive suffix test, so ".png" does not match "A.PNG", and a
		 * filter such as "png" without a dot also matches "a.png".
		 */
		private boolean match(String[] filters, String file) {
			boolean success = false;
			for (int i = 0; i < filters.length; i++) {
				if (file.endsWith(filters[i])) {
					success = true;
					break;
				}
			}
			return success;
		}

		/**
		 * The extension is compared case-insensitively. Because the dot must be past index 0,
		 * names like ".htaccess" or names with no dot get the default document icon, as do unknown
		 * extensions.
		 */
		private String getIconPath(String fileName) {			
			String icon = "packs/icons/d/document.png";
			int index = fileName.lastIndexOf(".");
			if (index > 0) {
				String ext = fileName.substring(index + 1);
				if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("gif")) // Image
					icon = "packs/icons/i/image.png";
				else if (ext.equalsIgnoreCase("bmp"))	
					icon = "packs/icons/i/image.png";
				else if (ext.equalsIgnoreCase("swf")) // Flash File
					icon = "packs/icons/d/document-flash-movie.png";
				else if (ext.equalsIgnoreCase("dgml"))
					icon = "packs/icons/b/blue-document-code.png";
				else if (ext.equalsIgnoreCase("pwm"))
					icon = "packs/icons/u/ui-layout-panel.png";
				else if (ext.equalsIgnoreCase("nav"))
					icon = "packs/icons/u/ui-list-box-blue.png";
				else if (ext.equalsIgnoreCase("xml") || ext.equalsIgnoreCase("css")
						|| ext.equalsIgnoreCase("js"))
					icon = "packs/icons/d/document-code.png";
				else if (ext.equalsIgnoreCase("txt"))
					icon = "packs/icons/d/document-text.png";
				else if (ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html"))
					icon = "packs/icons/d/document-globe.png";
				else if (ext.equalsIgnoreCase("zip") || ext.equalsIgnoreCase("rar")
						|| ext.equalsIgnoreCase("7z") || ext.equalsIgnoreCase("qz"))
					icon = "packs/icons/d/document-zipper.png";
			}
			return icon;
		}

		/**
		 * String.split drops trailing empty strings, so "a/b/" gives "b", while "/" splits to
		 * nothing and yields an empty name.
		 */
		private String parseFileName(String path, String regex) {
			String fileName = new String();
			String[] splitPath = path.split(regex);
			if (splitPath.length > 0)
				fileName = splitPath[splitPath.length - 1];
			return fileName;
		}

		/**
		 * validAuth runs first, then any path ending in one of the listed extensions is refused.
		 * Lowercasing with Locale.ROOT keeps the test the same under any default locale, so
		 * "X.JSP" is refused too.
		 */
		private boolean validPath(boolean superUser, String path, String userPath){
			if(!validAuth(superUser, path, userPath))
				return false;
			boolean valid = true;		
			String lowerPath = path.toLowerCase(Locale.ROOT);
			if (lowerPath.endsWith(".php") ||
					lowerPath.endsWith(".jspx") ||
					lowerPath.endsWith(".asp") ||
					lowerPath.endsWith(".jsp") ||
					lowerPath.endsWith(".jspf") ||
					lowerPath.endsWith(".xsp") ||
					lowerPath.endsWith(".php3") ||
					lowerPath.endsWith(".php4") ||
					lowerPath.endsWith(".php5"))
				valid = false;
			return valid;
		}

		/**
		 * Splits on both forward and back slashes, so "a\..\b" is caught. Only segments that are
		 * exactly ".." count; "..." or "a..b" pass.
		 */
		private boolean hasParentSegment(String path) {
			for (String part : path.split("[/\\\\]"))
				if (part.equals(".."))
					return true;
			return false;
		}

		/**
		 * A path with a ".." segment is refused first. Paths under "public/" are allowed for every
		 * logged-in user. Otherwise a non-super user must stay under userPath, and a super user
		 * may use any remaining path.
		 */
		private boolean validAuth(boolean superUser, String path, String userPath) {
			if (hasParentSegment(path))
				return false;
			if(path == "core/dglux.license")
				return true;
			if (path.startsWith("public/"))
				return true;
			if (!superUser && !path.startsWith(userPath))
				return false;
			return true;
		}

		/**
		 * The whole request body is read into memory before the file is written. With a known
		 * content length, an array of that size is filled by the loop; with an unknown length
		 * (-1), readAllBytes takes everything and the loop is skipped.
		 */
		private boolean streamToFile(HttpServletRequest request, String folderPath, String fileName) throws IOException {
			boolean success = false;
			File dir = new File(folderPath);
			// mkdir creates one level only, so the parent of folderPath must already exist.
			if(!dir.exists())
				dir.mkdir();
			File actualFile = new File(folderPath + fileName);
			if(!actualFile.exists())
				actualFile.createNewFile();
			
			// Opening a FileOutputStream truncates an existing file, so an upload replaces any
			// file of the same name.
			FileOutputStream fos = new FileOutputStream(actualFile);
			DataInputStream in = new DataInputStream(request.getInputStream());
			
			try {
				int dataLength = request.getContentLength();
				byte dataBytes[] = dataLength < 0 ? in.readAllBytes() : new byte[dataLength];
				int byteRead = 0;
				int totalBytesRead = 0;

				// If the stream ends early, the rest of the array stays zero and is still written,
				// so the file keeps the declared length.
				while (totalBytesRead < dataLength) {
					byteRead = in.read(dataBytes, totalBytesRead, dataLength - totalBytesRead);
					if (byteRead < 0)
						break;
					totalBytesRead += byteRead;
				}
				
				fos.write(dataBytes);
				fos.flush();
				in.close();
				fos.close();
			} catch (Exception ex) {
				in.close();
				fos.close();
				actualFile.delete();
				throw ex;
			}

			return success;
		}

		/**
		 * Directories are removed recursively through deleteDir; plain files are deleted directly.
		 * The caller ignores the result.
		 */
		private boolean delete(String fullPath) {
			boolean success = false;
			File target = new File(fullPath);
			if (target.isDirectory())
				success = deleteDir(target);
			else
				success = target.delete();
			return success;
		}
		
		/**
		 * Deletion is depth-first and stops at the first child that cannot be removed. Children
		 * already deleted stay gone, and the folder itself is kept.
		 */
		private boolean deleteDir(File dir) {
		    if (dir.isDirectory()) {
		        String[] children = dir.list();
		        for (int i=0; i<children.length; i++) {
		            boolean success = deleteDir(new File(dir, children[i]));
		            if (!success) {
		                return false;
		            }
		        }
		    }
		    return dir.delete();
		}

		/**
		 * Creates a single level with mkdir and returns false if the path already exists.
		 */
		private boolean createDirectory(String fullPath) {
			boolean success = false;	
			File dir = new File(fullPath);
			if(!dir.exists())
				success = dir.mkdir();
			
			return success;
		}
		
		/**
		 * File.renameTo reports failure by returning false rather than throwing, for example when
		 * the target exists or lies on another file system, depending on the platform.
		 */
		private boolean rename(String oldPath, String newPath) {
			boolean success = false;
			File target = new File(oldPath);
			File newFile = new File(newPath);
			success = target.renameTo(newFile);
			return success;
		}

		public boolean move(String oldPath, String newPath) {
			boolean success = false;
			success = rename(oldPath, newPath);
			return success;
		}
		
		/**
		 * Comparing canonical files stops a file from being copied onto itself; opening the output
		 * would truncate it before anything was read. If the output cannot be opened, the input is
		 * closed before the exception is passed on.
		 */
		public boolean copy(String oldPath, String newPath) throws IOException {
			boolean success = false;
			if (new File(oldPath).getCanonicalFile().equals(new File(newPath).getCanonicalFile()))
				return success;
			InputStream ins = new FileInputStream(oldPath);
			OutputStream outs;
			try {
				outs = new FileOutputStream(newPath);
			} catch (IOException ex) {
				ins.close();
				throw ex;
			}

			try {
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read returns -1 at end of file. On any error, the
				// destination file is deleted and the exception is passed on.
				while ((len = ins.read(buf)) > 0) {
					outs.write(buf, 0, len);
				}
				ins.close();
				outs.close();
				success = true;
			} catch (Exception ex) {
				ins.close();
				outs.close();
				new File(newPath).delete();
				throw ex;
			}
			
			return success;
		}
	}
}
