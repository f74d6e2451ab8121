/*
 * Serves the Hessian exporter over HTTP. A POST request's body is passed to invoke as input, and
 * the response body receives the reply. Any other method gets 405 with an Allow header.
 */
package org.springframework.remoting.caucho;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.HttpRequestHandler;

/**
 * HTTP request handler variant of the Hessian exporter.
 */
public class HessianServiceExporter extends HessianExporter implements HttpRequestHandler {

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!"POST".equals(request.getMethod())) {
            response.setHeader("Allow", "POST");
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HessianServiceExporter only supports POST requests");
            return;
        }
        // Set before invoke starts writing, since headers must be in place before the body is
        // committed.
        response.setContentType("application/x-hessian");
        try {
            invoke(request.getInputStream(), response.getOutputStream());
        } catch (IOException | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ServletException("Hessian skeleton invocation failed", ex);
        }
    }
}
