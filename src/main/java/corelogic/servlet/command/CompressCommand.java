package corelogic.servlet.command;

import fenlevex.CoreApplication;
import fenlevex.security.WebAuthorizer;

import corelogic.servlet.HttpServletCommand;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves several css or js files of the web document root as one response:
 * {@code <servlet>/comp?files=/css/a.css,/css/b.css}. All files must be under the document root
 * and share the extension css or js, which gives the content type; a path may start with the
 * context path. The response is gzipped when the client accepts gzip.
 */
public class CompressCommand implements HttpServletCommand {

	public void init(ServletConfig config) throws ServletException {
	}

	public void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String files = req.getParameter("files");
		String docRoot = CoreApplication.getInstance().getAttributeText(
				CoreApplication.WEB_DOCUMENT_ROOT);
		// Without a file list or a document root nothing can be resolved, so the request gets 400.
		if (files == null || docRoot == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "files");
			return;
		}
		File root = new File(docRoot).getCanonicalFile();
		String type = null;
		List<File> fileList = new ArrayList<File>();
		for (String name : files.split(",")) {
			name = name.trim();
			// Example: with context "/app", "/app/css/a.css" becomes "/css/a.css" under the root.
			if (name.startsWith(req.getContextPath() + "/")) {
				name = name.substring(req.getContextPath().length());
			}
			// Everything after the last dot; a name with no dot yields the whole name.
			String ext = name.substring(name.lastIndexOf('.') + 1);
			// The first file fixes the type, and every later file must have the same extension.
			if (type == null) {
				type = ext;
			}
			// The canonical form resolves ".." and links, so the prefix check keeps each file
			// under the root. The trailing separator also rejects a sibling such as "/docs2" when
			// the root is "/docs".
			File file = new File(root, name).getCanonicalFile();
			if (!type.equals(ext) || !("css".equals(ext) || "js".equals(ext)) || !file.isFile()
					|| !file.getPath().startsWith(root.getPath() + File.separator)) {
				// Every file is checked before any byte is written, so a rejected list gets only
				// the 404.
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, name);
				return;
			}
			fileList.add(file);
		}

		resp.setContentType("css".equals(type) ? "text/css" : "application/javascript");
		OutputStream out = resp.getOutputStream();
		String accept = req.getHeader("Accept-Encoding");
		// The header must be set before writing starts.
		if (accept != null && accept.contains("gzip")) {
			resp.setHeader("Content-Encoding", "gzip");
			out = new GZIPOutputStream(out);
		}
		for (File file : fileList) {
			Files.copy(file.toPath(), out);
			// Keeps a file without a final newline from running into the next one.
			out.write('\n');
		}
		// Closing writes the gzip trailer; without it the compressed body is incomplete.
		out.close();
	}

	/**
	 * The servlet's authorizer applies.
	 */
	public WebAuthorizer getWebAithorizer() {
		return null;
	}
}
