/*
 * Rewrites the fixed path /kai4web in JavaScript, HTML and CSS responses to the servlet context's
 * real path, so pages built for that path work under another mount point. Each response is
 * wrapped. When the content type is one of those four and the context path differs,
 * getOutputStream or getWriter returns a wrapper that collects output in memory. On flush or
 * close, that wrapper replaces the path, sets Content-Length and writes the result to the real
 * stream or writer. Other responses pass through untouched. The content type must be set before
 * the body stream or writer is requested, because the choice is made at that call.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class ContextPathReplaceFilter extends OncePerRequestFilter {

    /**
     * Initial capacity of each in-memory buffer; ByteArrayOutputStream grows past it, so it does
     * not cap the response size.
     */
    private final int BUFFER_SIZE = 1024*8;

    /**
     * Ersetzt in Text-Antworten den Pfad "/kai4web" durch den tatsaechlichen Context-Pfad.
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String requestUri = request.getRequestURI();
        // A new wrapper is made for every request, so its context path and rewrite flag are fixed
        // per request.
        HtmlResponseWrapper wrapper = new HtmlResponseWrapper(requestUri, response);
        filterChain.doFilter(request, wrapper);
    }

    private class HtmlResponseWrapper extends HttpServletResponseWrapper {

        private final String contextPath;
        private final boolean replaceContextPath;

        public HtmlResponseWrapper(String requestUri, HttpServletResponse response) {
            super(response);

            // For an application deployed at the root this is the empty string, so
            // "/kai4web/app.js" is rewritten to "/app.js".
            contextPath = getServletContext().getContextPath();
            // False only when the application really runs at /kai4web; then nothing needs
            // rewriting and bodies pass straight through.
            replaceContextPath = !contextPath.equals("/kai4web");
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            String contentType =  getContentType();
            // The content type is compared with equals against these four exact strings; any other
            // value leaves the body unchanged.
            if (replaceContextPath && contentType != null && (
                    contentType.equals("application/javascript")
                        || contentType.equals("text/javascript")
                        || contentType.equals("text/html")
                        || contentType.equals("text/css")
            )) {
                // Each call makes a new buffering stream over the real one; nothing reaches the
                // client until it is flushed or closed.
                return new ContextPathReplaceOutputStream(contextPath, new ByteArrayOutputStream(BUFFER_SIZE), super.getOutputStream());
            } else {
                return super.getOutputStream();
            }
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            String contentType =  getContentType();
            if (replaceContextPath && contentType != null && (
                    contentType.equals("application/javascript")
                        || contentType.equals("text/javascript")
                        || contentType.equals("text/html")
                        || contentType.equals("text/css")
            )) {
                // Same choice as for the stream; a new buffering writer wraps the real writer on
                // each call.
                return new ContextPathReplacePrintWriter(contextPath, new ByteArrayOutputStream(BUFFER_SIZE), super.getWriter());
            } else {
                return super.getWriter();
            }
        }

        /**
         * Buffers every byte written; on flush the buffered text is rewritten and sent to the real
         * stream in one block.
         */
        private class ContextPathReplaceOutputStream extends ServletOutputStream {
            private final ServletOutputStream delegate;
            private final ByteArrayOutputStream bos;
            private final String contextPath;

            public ContextPathReplaceOutputStream(String contextPath, ByteArrayOutputStream bos, ServletOutputStream delegate) {
                this.delegate = delegate;
                this.bos = bos;
                this.contextPath = contextPath;
            }

            @Override
            public void write(int b) {
                // This is the only write override, so bulk writes inherited from OutputStream
                // reach the buffer one byte at a time.
                bos.write(b);
            }

            @Override
            public void flush() throws IOException {
                if (bos.size() > 0) {
                    // The whole buffer is decoded as UTF-8, and reset empties it so a later flush
                    // only handles newer output.
                    StringBuilder sb = new StringBuilder(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                    bos.reset();

                    String search = "/kai4web";
                    int ix = 0;
                    // The search resumes after the inserted path, so a context path that itself
                    // contains /kai4web is not rewritten again. For example, with /app,
                    // "/kai4web/x" becomes "/app/x" and the search goes on at index 4.
                    while ((ix = sb.indexOf(search, ix)) > -1) {
                        sb.replace(ix, ix + search.length(), contextPath);
                        ix += contextPath.length();
                    }
                    byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
                    // Set from the UTF-8 byte count after replacement, which differs from what was
                    // written: each "/kai4web" (8 bytes) turned into "/app" removes 4 bytes.
                    HtmlResponseWrapper.this.setContentLength(bytes.length);
                    delegate.write(bytes);
                    delegate.flush();
                }
            }

            @Override
            public void close() {
                try {
                    // Flushing first sends any buffered text before the real stream is closed.
                    flush();
                    bos.close();
                    delegate.close();
                } catch (Throwable t) {
                    // rethrow lets checked exceptions such as IOException leave close(), whose
                    // signature here declares none.
                    throw rethrow(t);
                }
            }

            @Override
            public boolean isReady() {
                return delegate.isReady();
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                delegate.setWriteListener(writeListener);
            }

            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
                throw (T) t;
            }
        }

        /**
         * super(bos) sends all of PrintWriter's own write methods into the buffer; only flush and
         * close move the rewritten text to the real writer.
         */
        private class ContextPathReplacePrintWriter extends PrintWriter {
            private final ByteArrayOutputStream bos;
            private final PrintWriter delegate;
            private final String contextPath;

            public ContextPathReplacePrintWriter(String contextPath, ByteArrayOutputStream bos, PrintWriter delegate) {
                super(bos);
                this.bos = bos;
                this.delegate = delegate;
                this.contextPath = contextPath;
            }

            @Override
            public void flush() {
                // Works only on text that has already reached bos; PrintWriter's internal
                // buffering is drained into bos by super.close() in close().
                if (bos.size() > 0) {
                    StringBuilder sb = new StringBuilder(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                    bos.reset();
                    String search = "/kai4web";
                    int ix = 0;
                    while ((ix = sb.indexOf(search, ix)) > -1) {
                        sb.replace(ix, ix + search.length(), contextPath);
                        ix += contextPath.length();
                    }
                    B2Protocol.getInstance().severe("Flush MJPW: " + bos.size() + " / " + sb.length());
                    // Counts bytes in the response's character encoding, the charset the real
                    // writer encodes with.
                    HtmlResponseWrapper.this.setContentLength(sb.toString().getBytes(Charset.forName(HtmlResponseWrapper.this.getCharacterEncoding())).length);
                    delegate.write(sb.toString());
                    delegate.flush();
                }
            }

            @Override
            public void close() {
                // super.close() comes first because it pushes text still held inside PrintWriter
                // into bos; the flush after it then sees the whole body.
                super.close();
                flush();
                // The real writer is closed last, after the rewritten text has been written and
                // flushed.
                delegate.close();
            }
        }
    }
}
