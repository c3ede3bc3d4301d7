/*
 * Produces HTML for a browser-side file tree. Without "p" it returns a full page of starting
 * points: a fixed relative directory, the home and default directories, filesystem roots and drive
 * letters A to Z. Each of these is listed once by canonical path. With "p" it returns only a
 * fragment listing that directory's children, which the page's filer.flip loads on demand. Files
 * are linked to parent.viewer.go with their file URI.
 */
package jp.fenvalor.webapp.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.filechooser.FileSystemView;

public class FilerServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;

	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("text/html; charset=UTF-8");
		res.setCharacterEncoding("UTF-8");
		// The presence of "p" selects the fragment reply over the full page.
		final String p = req.getParameter("p");
		final PrintWriter out = res.getWriter();
		try {
			if (p != null) {
				File currentDir = new File(p);
				out.println("<div>");
				this.dir(out, currentDir);
				out.println("</div>");
			} else {
				final FileSystemView fsv = FileSystemView
						.getFileSystemView();
				// Shared by every root call so a directory reached twice, e.g. home equal to the
				// default directory, appears once under the first label.
				final Set set = new HashSet();

				final File test = new File("../../copper.dev/files");
				final File defaultDir = fsv.getDefaultDirectory();
				final File home = fsv.getHomeDirectory();
				final File[] roots = File.listRoots();
				out.println("<html>");
				out.println("<head>");
				out
						.println("<link rel='stylesheet' href='static/styles/filer.css' type='text/css' />");
				out
						.println("<script type='text/javascript' src='static/js/ajax-csi.js'></script>");
				out
						.println("<script type='text/javascript' src='static/js/filer.js'></script>");
				out.println("</head>");
				out.println("<body>");
				if (test != null) {
					this.root(out, "root home", test, set);
				}
				if (home != null) {
					this.root(out, "root home", home, set);
				}
				if (defaultDir != null) {
					this.root(out, "root home", defaultDir, set);
				}
				if (roots != null) {
					for (int i = 0; i < roots.length; ++i) {
						this.root(out, "root", roots[i], set);
					}
				}
				// Each letter is tried whether or not listRoots returned it; root skips those that
				// do not exist.
				for (char c = 'A'; c <= 'Z'; ++c) {
					this.root(out, "root", new File(c + ":/"), set);
				}
				out.println("</body>");
				out.println("</html>");
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Skips paths that don't exist or whose canonical form is already in set. Roots such as "/"
	 * have an empty name, so the canonical path is shown instead.
	 */
	private void root(final PrintWriter out, final String className,
			final File root, final Set set) throws IOException {
		if (!root.exists()) {
			return;
		}
		final File canon = root.getCanonicalFile();
		if (set.contains(canon)) {
			return;
		}
		set.add(canon);
		out.println("<div class='" + className + "'>");
		out.print("<span class='flip' onclick=\"filer.flip('");
		out.print(Utils.jsEscape(canon.getCanonicalPath()));
		out.print("', this)\">");
		String name = root.getName();
		if (name == null || name.length() == 0) {
			name = root.getCanonicalPath();
		}
		out.println(Utils.htmlEscape(name));
		out.print("</span><span></span>");
		out.println("</div>");
	}

	/**
	 * Canonicalizing gives absolute paths to the links below. listFiles returns null when the path
	 * is not a readable directory, and then nothing is written.
	 */
	private void dir(final PrintWriter out, File currentDir) throws IOException {
		currentDir = currentDir.getCanonicalFile();

		final File[] files = currentDir.listFiles();
		if (files == null) {
			return;
		}
		// Sorted by File's path ordering, so names come in path-string order.
		Arrays.sort(files);
		for (int j = 0; j < files.length; ++j) {
			final File file = files[j];
			final String name = file.getName();
			if (name.startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				// A directory is marked empty when every child name starts with a dot; e.g. one
				// holding only .git gets class 'dir empty'.
				boolean empty = true;
				final File[] files2 = file.listFiles();
				if (files2 != null) {
					for (int i = 0; i < files2.length; ++i) {
						if (files2[i].getName().startsWith(".")) {
							continue;
						}
						empty = false;
						break;
					}
				}
				if (empty) {
					out.println("<div class='dir empty'>");
				} else {
					out.println("<div class='dir'>");
				}
				out.print("<span class='flip' onclick=\"filer.flip('");
				out.print(Utils.jsEscape(file.getCanonicalPath()));
				out.print("', this)\">");
				out.println(Utils.htmlEscape(file.getName()));
				out.print("</span><span></span>");
				out.println("</div>");
			} else {
				out.println("<div class='file'>");
				out.print("<span class='flip' onclick=\"parent.viewer.go('");
				// Files open in the viewer frame by their file URI rather than through this
				// servlet.
				final String uri = file.toURI().toString();
				out.print(Utils.jsEscape(uri));
				out.print("')\">");
				out.println(Utils.htmlEscape(name));
				out.println("</span>");
				out.println("</div>");
			}
		}
	}
}
