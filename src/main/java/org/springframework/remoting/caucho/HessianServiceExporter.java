package org.springframework.remoting.caucho;

import org.springframework.web.HttpRequestHandler;

/**
 * HTTP request handler variant of the Hessian exporter.
 */
public class HessianServiceExporter extends HessianExporter implements HttpRequestHandler {
}
