/*
 * Converts the document at a requested address through a session from DriverManager and streams
 * the result as the response. Companion requests chosen by the "type" parameter abort a running
 * conversion, poll its messages and progress, or stop the process. Requests with the same "id"
 * share one SessionInfo in an LRU map: the converting request fills it through handlers, while a
 * polling request waits on it and drains it. A code-0 message marks completion. Settings from the
 * shared property file, reread whenever its modified time changes, are applied to every session.
 * When a display is available, init also opens a small window with buttons that open a browser or
 * exit.
 */
package jp.fenvalor.webapp.servlet;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import jp.fenvalor.copper.CopperVersion;
import jp.fenvalor.driver.DriverManager;
import jp.fenvalor.driver.Session;
import jp.fenvalor.driver.helpers.SessionUtils;
import jp.fenvalor.driver.messages.MessageCodeUtils;
import jp.fenvalor.driver.messages.MessageHandler;
import jp.fenvalor.driver.progress.ProgressListener;
import jp.fenvalor.driver.results.SingleResult;
import jp.fenvalor.rsr.helpers.RandomBuilderMeasurer;
import jp.fenvalor.rsr.impl.RandomAccessFileBuilder;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copperを実行するServlet。
 * 
 */
public class CopperServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static Log LOG = LogFactory.getLog(CopperServlet.class);

	/**
	 * Path inside the web application, turned into a file path with getRealPath.
	 */
	private static final String DEFAULT_PROPS = "/WEB-INF/client.properties";

	private URI copperURI;

	/**
	 * -1 differs from any modified time, so the first loadProperties call always reads the file.
	 */
	private long timestamp = -1;

	private File propFile;

	/**
	 * Stays null until the file is first read; it is replaced as a whole, never changed in place.
	 */
	private Properties p;

	/**
	 * The LRU map drops the least recently used ids once full, so ids that are never polled to the
	 * end don't pile up. The synchronized wrapper guards single calls, and doGet also locks it for
	 * lookup-then-insert.
	 */
	private Map idToSession = Collections.synchronizedMap(new LRUMap());

	/**
	 * messages holds Object[]{Short code, String[] args} or, for code 0, {Short, String text},
	 * guarded by the instance's monitor. session is non-null only while a conversion runs, so
	 * abort can reach it. The volatile progress fields are written by the listener and read by the
	 * poller without a lock.
	 */
	private static class SessionInfo {
		List messages = new ArrayList();

		Session session = null;

		volatile long srcLength = -1;

		volatile long srcPos = 0;
	}

	/**
	 * A path in the system property wins; if that file does not exist yet, the bundled default is
	 * copied there first. Later saves then change the copy, not the file inside the web
	 * application.
	 */
	static File getPropertyFile(final ServletConfig c) throws IOException {
		String configPath = System.getProperty("jp.fenvalor.webapp.config");
		File propFile;
		if (configPath == null) {
			propFile = new File(c.getServletContext().getRealPath(
					DEFAULT_PROPS));
		} else {
			propFile = new File(configPath);
			if (!propFile.exists()) {
				File defaultPropFile = new File(c.getServletContext().getRealPath(DEFAULT_PROPS));
				FileUtils.copyFile(defaultPropFile, propFile);
			}
		}
		return propFile;
	}

	public void init(final ServletConfig c) throws ServletException {
		super.init(c);

		this.copperURI = URI.create("copper:direct:");
		try {
			this.propFile = getPropertyFile(c);
		} catch (final IOException e) {
			throw new ServletException(e);
		}

		// The window is optional: any failure is only logged and the servlet keeps serving.
		if (!GraphicsEnvironment.isHeadless()) {
			try {
				UIManager.setLookAndFeel(UIManager
						.getSystemLookAndFeelClassName());
				final CopperFrame frame = new CopperFrame();
				frame.show();
				this.launchBrowser();
			} catch (final Exception e) {
				LOG.warn("ウィンドウシステムを使用できません", e);
			}
		}
	}

	/**
	 * The window is closed only through windowClosing, which asks for confirmation and then
	 * disposes and exits; windowClosed exits as well.
	 */
	private class CopperFrame extends JFrame {
		private static final long serialVersionUID = 0L;

		Action browserAction = new AbstractAction("ブラウザ起動") {
			private static final long serialVersionUID = 0L;

			public void actionPerformed(final ActionEvent e) {
				launchBrowser();
			}

		};

		Action exitAction = new AbstractAction("終了") {
			private static final long serialVersionUID = 0L;

			public void actionPerformed(final ActionEvent e) {
				System.exit(0);
			}

		};

		CopperFrame() {
			super("Copper WEBAPP");
			this.setResizable(false);
			this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			final Container c = this.getContentPane();
			c.setLayout(new BoxLayout(c, BoxLayout.LINE_AXIS));
			c.add(new JButton(this.browserAction));
			c.add(new JButton(this.exitAction));
			this.pack();
			this.setLocationRelativeTo(null);
			this.addWindowListener(new WindowAdapter() {

				public void windowClosed(final WindowEvent e) {
					System.exit(0);
				}

				public void windowClosing(final WindowEvent e) {
					final int option = JOptionPane.showConfirmDialog(
							CopperFrame.this, "Copper WEBAPP を終了します。",
							CopperFrame.this.getTitle(),
							JOptionPane.YES_NO_OPTION);
					if (option == JOptionPane.YES_OPTION) {
						CopperFrame.this.dispose();
						System.exit(0);
					}
				}
			});
		}
	}

	protected void launchBrowser() {
		try {
			String jettyPort = System.getProperty("jetty.port", "8803");
			if (jettyPort.equals("80")) {
				jettyPort = "";
			} else {
				jettyPort = ":" + jettyPort;
			}
			final BrowserLauncher launcher = new BrowserLauncher();
			launcher.openURLinBrowser("http://127.0.0.1" + jettyPort
					+ "/");
		} catch (final Exception e) {
			LOG.warn("ブラウザを起動できませんでした", e);
		}
	}

	/**
	 * A missing file keeps the previously loaded set, which may be null. The new set is assigned
	 * only after load succeeds, so a failed read leaves the old one in place.
	 */
	protected void loadProperties() throws IOException {
		if (!this.propFile.exists()) {
			return;
		}

		final long timestamp = this.propFile.lastModified();
		if (this.timestamp != timestamp) {
			final InputStream in = new BufferedInputStream(new FileInputStream(
					this.propFile));
			try {
				final Properties p = new Properties();
				p.load(in);
				this.p = p;
			} finally {
				in.close();
			}

			LOG.debug("Loaded: " + this.propFile);

			this.timestamp = timestamp;
		}
	}

	/**
	 * The message is written as raw HTML, so callers escape any user text themselves.
	 */
	private void showMessage(final HttpServletResponse res,
			final String message) throws ServletException, IOException {
		res.setContentType("text/html; charset=UTF-8");
		res.setCharacterEncoding("UTF-8");
		final PrintWriter out = res.getWriter();
		try {
			out.println("<html><head><title>エラー</title></head><body>");
			out.println(message);
			out.println("</body>");
		} finally {
			out.close();
		}
	}

	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse res) throws ServletException, IOException {
		final String id = req.getParameter("id");
		final SessionInfo info;
		// The lock makes lookup and insert one step, so two requests with the same new id share
		// one SessionInfo. Without an id, info stays null and no messages or abort apply.
		synchronized (this.idToSession) {
			if (id == null) {
				info = null;
			} else {
				SessionInfo i = (SessionInfo) this.idToSession.get(id);
				if (i == null) {
					info = new SessionInfo();
					this.idToSession.put(id, info);
				} else {
					info = i;
				}
			}
		}

		// Runs before every request type, so a saved change takes effect on the next request.
		this.loadProperties();

		String type = req.getParameter("type");
		if (type == null) {
			type = "application/pdf";
		}

		// Answers <session /> whenever an id is given, even if no conversion is running and
		// nothing is aborted.
		if (type.equals("application/x-copper-abort")) {
			res.setContentType("text/xml");
			res.setCharacterEncoding("UTF-8");
			final PrintWriter out = res.getWriter();
			try {
				out.println("<?xml version=\"1.0\"?>");
				out.println("<abort>");
				if (info != null) {
					if (info.session != null) {
						info.session.abort();
					}
					out.println("<session />");
				} else {
					out.println("<noSession />");
				}
				out.println("</abort>");
			} finally {
				out.close();
			}
			return;
		}

		if (type.equals("application/x-copper-messages")) {
			res.setContentType("text/xml");
			res.setCharacterEncoding("UTF-8");
			final PrintWriter out = res.getWriter();
			try {
				out.println("<?xml version=\"1.0\"?>");
				out.println("<messages>");
				if (info != null) {
					// When nothing is queued, the poll waits up to 500 ms for notifyAll from the
					// handler. Then every queued message is drained in order.
					synchronized (info) {
						if (info.messages.isEmpty()) {
							try {
								info.wait(500);
							} catch (final InterruptedException e) {
								// どっちでもいい
							}
						}
						while (!info.messages.isEmpty()) {
							final Object[] message = (Object[]) info.messages
									.remove(0);
							final short code = ((Short) message[0])
									.shortValue();
							String formatted;
							final String[] args;
							// Nonzero codes are formatted from the code's pattern with the
							// arguments filling {0}, {1} and so on. Code 0 carries finished text.
							if (code != 0) {
								final String format = MessageCodeUtils
										.getFormat(code);
								args = (String[]) message[1];
								formatted = MessageFormat.format(format, args);
							} else {
								// コード0のメッセージは書式を使わずそのまま出力する
								formatted = (String) message[1];
								args = null;
							}
							formatted = Utils.htmlEscape(formatted);
							// The short widens to int before hex conversion, so a negative code
							// such as (short)-1 prints as ffffffff. Each argument becomes an
							// escaped attribute arg0, arg1 and so on.
							out.println("<message code=\""
									+ Integer.toHexString(code) + "\"");
							if (args != null) {
								for (int i = 0; i < args.length; ++i) {
									out.print(" arg" + i + "=\""
											+ Utils.htmlEscape(args[i])
											+ "\"");
								}
							}
							out.println(">");
							out.println(formatted);
							out.println("</message>");
							// Code 0 is queued only after transcode finishes, so the id is dropped
							// here; info is still used for the rest of this response.
							if (code == 0) {
								this.idToSession.remove(id);
							}
						}
						out.println("<progress length=\"" + info.srcLength
								+ "\" position=\"" + info.srcPos + "\" />");
						// With no session attached, the entry is removed after the progress has
						// been reported.
						if (info.session == null) {
							this.idToSession.remove(id);
						}
					}
				} else {
					out.println("<noMessages />");
				}
				out.println("</messages>");
			} finally {
				out.close();
			}
			return;
		}

		// Stops the process only for a loopback client whose Sec-Fetch-Site header is absent or
		// "same-origin"; anything else gets 403.
		if (type.equals("application/x-copper-exit")) {
			// このマシンの同じオリジンのページからのみ終了する
			final String site = req.getHeader("Sec-Fetch-Site");
			if (!InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()
					|| (site != null && !site.equals("same-origin"))) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			System.exit(0);
			return;
		}

		String u = req.getParameter("uri");
		final URI uri;
		try {
			if (u == null || u.length() == 0 || u.equals("http://")) {
				this.showMessage(res,
						"<p>アドレスを入力してください。</p>");
				return;
			}
			u = Utils.uriEscape(u);
			uri = new URI(u);
		} catch (final URISyntaxException e) {
			LOG.warn("不正なアドレスです", e);
			this.showMessage(res,
					"<p>不正なアドレスです。" + Utils.htmlEscape(u)
					+ "</p>");
			return;
		}

		// The requested type is both the response content type and the session's output type.
		res.setContentType(type);

		long time = System.currentTimeMillis();
		final Session session = DriverManager.getSession(this.copperURI);
		try {
			SessionUtils.setOutputType(session, type);
			session.setProperty("output.meta.0.name", "producer");
			session.setProperty("output.meta.0.value",
					CopperVersion.INSTANCE.longVersion);
			if (!"application/pdf".equals(type)) {
				session.setProperty("output.no-page-break", "true");
			}

			// Message and progress handlers are attached only when an id was given, so only such
			// conversions can be polled or aborted.
			if (info != null) {
				info.session = session;
				final MessageHandler mh = new MessageHandler() {

					public void message(final short code, final String[] args) {
						// args is cloned so the queued message keeps its own array.
						final Object[] message = new Object[] { new Short(code),
								args == null ? null : args.clone() };
						synchronized (info) {
							info.messages.add(message);
							info.notifyAll();
						}
					}

				};
				session.setMessageHandler(mh);

				final ProgressListener pl = new ProgressListener() {

					public void sourceLength(final long length) {
						info.srcLength = length;
					}

					public void progress(final long pos) {
						info.srcPos = pos;
					}

				};
				session.setProgressListener(pl);
			}

			final RandomAccessFileBuilder builder = new RandomAccessFileBuilder(
					res.getOutputStream());
			// finish sets Content-Length from the measured length, cast to int, before passing on
			// to the wrapped builder.
			final RandomBuilderMeasurer measurer = new RandomBuilderMeasurer(
					builder) {

				public void finish() throws IOException {
					res.setContentLength((int) this.getLength());
					super.finish();
				}
			};
			session.setResults(new SingleResult(measurer));

			SessionUtils.include(session, "**/*");

			// When the settings give no value for HTTP header 0, the browser's own User-Agent is
			// sent as header 0. The settings are applied afterwards.
			if (this.p != null) {
				String ua = this.p.getProperty("input.http.header.0.value");
				if (ua == null) {
					ua = req.getHeader("User-Agent");
					if (ua != null) {
						session.setProperty("input.http.header.0.name",
								"User-Agent");
						session.setProperty("input.http.header.0.value", ua);
					}
				}
				SessionUtils.setProperties(session, this.p);
			}
			session.transcode(uri);
			// Measured from before the session was obtained until transcode returns.
			time = System.currentTimeMillis() - time;

			if (info != null) {
				// Clearing session and queueing code 0 tells the next poll that this conversion is
				// done, e.g. "Done: 1520ms".
				synchronized (info) {
					info.session = null;
					info.messages.add(new Object[] {
							new Short((short) 0),
							"Done: "
									+ time + "ms" });
					info.notifyAll();
				}
			}
			LOG.debug("Processing time: " + time + "ms");
		} finally {
			// The session is closed even when transcode throws; in that case no code-0 message is
			// queued.
			session.close();
		}
	}

}
