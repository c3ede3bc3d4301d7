/*
 * Shows and saves the conversion settings kept in the property file that CopperServlet also reads.
 * The GET handler includes the static config page and appends a script that puts every stored
 * property back into the form, each key prefixed with "c.". The POST handler loads the file and
 * drops a fixed set of keys. It then applies every "c."-prefixed request parameter, writes the
 * file back and redraws the page through the GET handler.
 */
package jp.fenvalor.webapp.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 変換設定画面。
 * 
 */
public class ConfigServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;

	private Log LOG = LogFactory.getLog(ConfigServlet.class);

	/**
	 * Resolved once in init by the same lookup CopperServlet uses, so both servlets read and write
	 * one file.
	 */
	private File propFile;

	public void init(final ServletConfig c) throws ServletException {
		super.init(c);
		try {
			this.propFile = CopperServlet.getPropertyFile(c);
		} catch (final IOException e) {
			throw new ServletException(e);
		}
	}

	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("text/html; charset=UTF-8");
		res.setCharacterEncoding("UTF-8");
		// The script written below looks up the element with id 'form', so it must come after the
		// included page.
		req.getRequestDispatcher("/config.html").include(req, res);

		final Properties p = new Properties();
		InputStream in = new BufferedInputStream(new FileInputStream(
				this.propFile));
		try {
			p.load(in);

			final PrintWriter out = new PrintWriter(new OutputStreamWriter(res
					.getOutputStream(), "UTF-8"));
			out.println("<script type='text/javascript'>");
			// doPost also ends in this method with its own request, so a save request that carries
			// "close" closes the window after storing.
			if (req.getParameter("close") != null) {
				out.println("window.close();");
			}
			out.println("with (createClientForm(document.getElementById('form'))) {");
			// Keys get the "c." prefix that doPost strips again; e.g. output.pdf.bookmarks=true
			// becomes restore('c.output.pdf.bookmarks','true').
			for (final Iterator i = p.entrySet().iterator(); i.hasNext();) {
				final Map.Entry e = (Map.Entry) i.next();
				out.print("restore('c.");
				out.print(Utils.jsEscape(e.getKey().toString()));
				out.print("','");
				out.print(Utils.jsEscape(e.getValue().toString()));
				out.println("');");
			}
			out.println("}");
			out.println("</script>");
			out.flush();
		} finally {
			in.close();
		}
	}

	protected void doPost(final HttpServletRequest req,
			final HttpServletResponse res) throws ServletException, IOException {
		final Properties p = new Properties();
		InputStream in = new BufferedInputStream(new FileInputStream(
				this.propFile));
		try {
			p.load(in);
		} finally {
			in.close();
		}

		// These keys are cleared before the request is applied, so any of them the request does
		// not send ends up absent from the saved file. Keys outside this list that the request
		// omits keep their old values.
		p.remove("processing.page-references");
		p.remove("input.http.referer");
		p.remove("output.auto-height");
		p.remove("output.fit-to-paper");
		p.remove("output.pdf.bookmarks");
		p.remove("output.pdf.encryption.permissions.print");
		p.remove("output.pdf.encryption.permissions.modify");
		p.remove("output.pdf.encryption.permissions.copy");
		p.remove("output.pdf.encryption.permissions.add");
		p.remove("output.pdf.encryption.permissions.fill");
		p.remove("output.pdf.encryption.permissions.extract");
		p.remove("output.pdf.encryption.permissions.assemble");
		p.remove("output.pdf.encryption.permissions.print-high");
		p.remove("output.pdf.hyperlinks");
		p.remove("output.pdf.hyperlinks.fragment");
		for (final Iterator i = req.getParameterMap().entrySet().iterator(); i
				.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			String name = (String) e.getKey();
			if (!name.startsWith("c.")) {
				continue;
			}

			// Only the first value of each parameter is used, trimmed; "c.foo" sent as blanks
			// deletes foo instead of storing an empty value.
			final String value = req.getParameter(name).trim();
			name = name.substring(2);
			if (value.length() == 0) {
				p.remove(name);
				continue;
			}
			p.setProperty(name, value);
		}

		// The whole file is rewritten from the merged set, with the comment line passed to store.
		final OutputStream out = new BufferedOutputStream(new FileOutputStream(
				this.propFile));
		try {
			p.store(out, "Copper WEBAPP");
		} finally {
			out.close();
		}

		// After saving, doGet reloads the file, so the page shows what was actually stored.
		this.LOG.debug("Updated: " + this.propFile);

		// 再描画
		this.doGet(req, res);
	}

}
