/*
 * Serves the launch file for the Kai client over Java Web Start (OpenWebStart), plus the jars and
 * resources that file refers to. Every endpoint first calls checkJnlpEnabled. getJnlp parses a
 * JNLP XML template and rewrites it from the request and configuration: codebase, shortcut, Java
 * version, jar revision, update policy and client arguments. It may also write an extension JNLP
 * that lists extra jars from the webapp lib directory. getLib serves those jars, or the
 * application's own jar, and getRes streams other resources. All configuration values go through
 * getParameter, which reads servlet init parameters before B2Parameter.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("${api.base.path}/jnlp")
public class JnlpController extends AbstractKaiControllerImpl {
    /**
     * The API base path is used both to rebuild the URI prefix that is cut off a request and to
     * locate the lib directory below webapp.dir.
     */
    @Value("${api.base.path}")
    private String apiBasePath;

    /**
     * Supplies init parameters, web resources and servlet registrations for the lookups below.
     */
    @Autowired
    private ServletContext servletContext;

    @GetMapping(value = {"/lib/*"})
    public ResponseEntity<FileSystemResource> getLib(final HttpServletRequest request) throws ServiceException {
        // The file name is the raw URI tail after this prefix, for example context "/app", base
        // "/api" and URI "/app/api/jnlp/lib/x.jar" give "x.jar".
        final String servletPath = request.getContextPath() + apiBasePath + "/jnlp/lib/";
        try {
            checkJnlpEnabled();
            final String fileName = request.getRequestURI().substring(servletPath.length());
            // Die Jars der Erweiterung (createExtension) liegen unter webapp.dir/<Servlet-Pfad>/lib;
            // jeder andere Name ist der Kai-Client selbst, das Anwendungs-Jar.
            final Path libDir = Paths.get(B2Parameter.getInstance().get("webapp.dir", "") + apiBasePath + "/jnlp/lib").toAbsolutePath().normalize();
            // The name is decoded and normalized before the containment check, so "..%2Fy" becomes
            // "../y", resolves outside libDir and falls back to the application jar instead.
            final Path named = libDir.resolve(URLDecoder.decode(fileName, StandardCharsets.UTF_8)).normalize();
            final Path p;
            if (named.startsWith(libDir) && Files.isRegularFile(named)) {
                p = named;
            } else {
                // ApplicationHome's source is the jar or class directory holding this class, which
                // is what the client downloads for any name not found in libDir.
                final String location = new ApplicationHome(getClass()).getSource().toURI().getPath();
                if (location == null)
                    throw new ServiceException("Zugriff auf Kai-Client nicht möglich.");
                String path = URLDecoder.decode(location, StandardCharsets.UTF_8);
                // A Windows URI path such as "/C:/kai/app.jar" loses its leading slash so
                // Paths.get receives "C:/kai/app.jar".
                if (path.startsWith("/") && path.charAt(2) == ':')
                    path = path.substring(1);
                p = Paths.get(path);
            }
            if (Files.exists(p) == false)
                throw new ServiceException("Kai-Client nicht vorhanden: " + p);

            // probeContentType may return null, in which case the response is sent as
            // application/octet-stream.
            final String contentType = Files.probeContentType(p);
            // The default max-age of 31536000 seconds is one year (365 × 86400). The
            // Content-Disposition name is the undecoded URI tail.
            return ResponseEntity.ok()
                    .contentType(contentType != null ? MediaType.parseMediaType(contentType) : MediaType.APPLICATION_OCTET_STREAM)
                    .header(HttpHeaders.CACHE_CONTROL, "max-age=" + getParameter("maxAge", "31536000"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.builder("attachment").filename(fileName).build().toString())
                    .body(new FileSystemResource(p));
        } catch (ServiceException e) {
            // ServiceExceptions pass through with their own message, and any other failure is
            // logged through B2Protocol and wrapped.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Unlike getLib, this mapping accepts nested paths, so "res/jnlp/img/icon.png" is looked up as
     * "/jnlp/img/icon.png".
     */
    @GetMapping(value = {"/res/**"})
    public ResponseEntity<StreamingResponseBody> getRes(final HttpServletRequest request) throws ServiceException {
        final String servletPath = request.getContextPath() + apiBasePath + "/jnlp/res/";
        try {
            checkJnlpEnabled();
            final String fileName = request.getRequestURI().substring(servletPath.length());
            final String path = "/" + fileName;
            InputStream inputStream;

            // Private paths are rejected before any lookup, with the same message as a missing
            // resource.
            if (isPrivateResource(path))
                throw new ServiceException("Resource \"" + path + "\" nicht vorhanden.");
            inputStream = servletContext.getResourceAsStream(path);
            // The classpath is searched only for paths under /jnlp/, so other class-path content
            // is not reachable through this endpoint.
            if (inputStream == null && path.startsWith("/jnlp/"))
                inputStream = getClass().getResourceAsStream(path);
            if (inputStream == null)
                throw new ServiceException("Resource \"" + path + "\" nicht vorhanden.");

            final InputStream finalInputStream = inputStream;
            // The body is written after this method has returned, so the input stream is closed
            // inside the lambda by try-with-resources, and the output is closed in finally. No
            // content type is set.
            StreamingResponseBody stream = out -> {
                try (finalInputStream) {
                    finalInputStream.transferTo(out);
                } catch (Exception e) {
                    throw new RuntimeException(B2Protocol.getInstance().error(e));
                } finally {
                    out.close();
                }
            };

            return ResponseEntity
                    .ok()
                    .body(stream);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @GetMapping
    public ResponseEntity<StreamingResponseBody> getJnlp(final HttpServletRequest request) throws ServiceException {
        try {
            checkJnlpEnabled();
            final String filenameTemplate = "/jnlp/template.jnlp";
            final String filenameClient = "kaiclient.jnlp";

            // Both the template path and the download file name can be overridden by
            // configuration.
            final String filename = getParameter("jnlpTemplate", filenameTemplate);
            final String filenameOutput = getParameter("jnlpFilename", filenameClient);
            InputStream inputStream;

            // The template is looked up in the web application first and on the classpath second.
            inputStream = servletContext.getResourceAsStream(filename);
            if (inputStream == null)
                inputStream = getClass().getResourceAsStream(filename);
            if (inputStream == null)
                throw new ServiceException("Resource \"" + filename + "\" nicht vorhanden.");

            final ResponseEntity<StreamingResponseBody> result;
            final String securityChildName;
            final String codebase;
            // The template stream is closed once parsed, and the in-memory document is what the
            // streaming body later serializes.
            try (final InputStream finalInputStream = inputStream) {
                final SAXBuilder saxBuilder = new SAXBuilder();
                final Document document = saxBuilder.build(inputStream);
                final Element element = document.getRootElement();

                // Every request header is logged at config level, with Authorization and Cookie
                // values masked.
                final Enumeration<String> headerNames = request.getHeaderNames();
                String key;
                while (headerNames.hasMoreElements()) {
                    key = headerNames.nextElement();
                    // Credentials are not written to the log
                    final String headerValue = "authorization".equalsIgnoreCase(key) || "cookie".equalsIgnoreCase(key)
                            ? "***" : request.getHeader(key);
                    B2Protocol.getInstance().config(key + ": " + headerValue);
                }
                final StringBuffer requestUrl = request.getRequestURL();
                final String httpsHeader = request.getHeader("X-Forwarded-Proto");
                final String proto = requestUrl.substring(0, requestUrl.indexOf(":"));

                if (httpsHeader != null && !proto.equals(httpsHeader)) {
                    codebase = httpsHeader + requestUrl.substring(proto.length());
                } else {
                    codebase = requestUrl.toString();
                }
                element.setAttribute("codebase", codebase);

                // The name of the first child of security, for example all-permissions, is copied
                // into any generated extension JNLP.
                final Element eleSecurity = element.getChild("security");
                securityChildName = ((eleSecurity != null) &&
                        (eleSecurity.getChildren().isEmpty() == false)) ?
                        ((Element) eleSecurity.getChildren().get(0)).getName() :
                        null;

                // Shortcut anlegen
                final Element information = element.getChild("information");
                if (information != null) {
                    // When shortcut-desktop is true (the default), a shortcut element is added
                    // only if the template lacks one. Otherwise any existing shortcut is removed.
                    if (Boolean.valueOf(getParameter("shortcut-desktop", "true"))) {
                        if (information.getChild("shortcut") == null) {
                            final Element shortcut = new Element("shortcut");
                            information.addContent(shortcut);

                            String value = getParameter("shortcut-install", "true");
                            if (value != null) {
                                shortcut.setAttribute("install", value);
                            }
                            value = getParameter("shortcut-online", "true");
                            if (value != null) {
                                shortcut.setAttribute("online", value);
                            }
                        }
                    } else {
                        information.removeChild("shortcut");
                    }
                }

                //Java-Version anpassen
                final Element eleResources = element.getChild("resources");
                if (eleResources != null) {
                    // Java-Version
                    Element eleJava = eleResources.getChild("j2se");
                    if (eleJava == null)
                        eleJava = eleResources.getChild("java");
                    if (eleJava != null) {
                        // Defaults are Java version 21 and a 512m maximum heap.
                        String value = getParameter("jreVersion", "21");
                        if (value != null) {
                            eleJava.setAttribute("version", value);
                        }
                        value = getParameter("maxHeapSize", "512m");
                        if (value != null) {
                            eleJava.setAttribute("max-heap-size", value);
                        }
                    }

                    // Revision im Jar setzen
                    Element eleJar = eleResources.getChild("jar");
                    if (eleJar != null) {
                        String path = eleJar.getAttributeValue("href");
                        if (path != null) {
                            // The revision comes from the jar manifest's implementation version. A
                            // fixed fallback is used when the class is not loaded from a jar with
                            // that attribute.
                            String revision = getClass().getPackage().getImplementationVersion();
                            if (revision == null) {
                                revision = "r????? ";
                            }
                            // The text from index 1 up to the first space replaces "{$revision}",
                            // so "r1234 build" with href "lib/kai-{$revision}.jar" gives
                            // "lib/kai-1234.jar". A revision without a space makes substring
                            // throw, which ends as a ServiceException.
                            path = path.replace("{$revision}", revision.substring(1, revision.indexOf(' ')));
                            eleJar.setAttribute("href", path);
                        }
                    }

                    // The servlet path selects where under webapp.dir the extension file and lib
                    // directory are sought.
                    final String servletPath = request.getServletPath();
                    // createExtension may remove the extension element from resources if no
                    // extension file can be provided.
                    createExtension(eleResources, information, servletPath, codebase, securityChildName);
                }

                // An update element is added only when the template has none, with defaults
                // check="always" and policy="prompt-update".
                if (element.getChild("update") == null) {
                    final String update = getParameter("update-check", "always");
                    final String policy = getParameter("update-policy", "prompt-update");
                    if (update != null || policy != null) {
                        final Element updateElement = new Element("update");
                        if (update != null)
                            updateElement.setAttribute("check", update);
                        if (policy != null)
                            updateElement.setAttribute("policy", policy);
                        element.addContent(updateElement);
                    }
                }

                //Argumente für Client
                final Element eleApplicationDesc = element.getChild("application-desc");
                if (eleApplicationDesc != null) {
                    String path;

                    // Host and port come from the codebase. Without an explicit port, https gives
                    // 443 and anything else 80.
                    URL url = new URL(codebase);
                    String host = url.getHost();
                    String port = "" + (url.getPort() == -1 ? (url.getProtocol().equalsIgnoreCase("https") ? 443 : 80) : url.getPort());
                    // The server path is the context path plus the first mapping of the servlet
                    // named by serverServlet, for example "/kai" and "/" give "/kai/".
                    path = servletContext.getContextPath();

                    String name = getParameter("serverServlet", "default");
                    if (name != null) {
                        final ServletRegistration servletRegistration = servletContext.getServletRegistration(name);
                        if (servletRegistration != null) {
                            final Collection<String> servletMappings = servletRegistration.getMappings();
                            if (servletMappings.isEmpty() == false) {
                                path = path + servletMappings.iterator().next();
                            }
                        }
                    }
                    B2Protocol.getInstance().config("JnlpCreator: URL = >" + url + "<");
                    createArgument(eleApplicationDesc, "server.address", host);
                    createArgument(eleApplicationDesc, "server.port", port);
                    createArgument(eleApplicationDesc, "server.servlet.contextPath", path);
                    // SSL is enabled for the client only when the codebase uses https.
                    createArgument(eleApplicationDesc, "client.ssl.enabled", !url.getProtocol().equalsIgnoreCase("https") ? "false" : "true");
                    createArgument(eleApplicationDesc, "spring.profiles.active", "client");
                    createArgument(eleApplicationDesc, "file.encoding", Charset.defaultCharset().displayName());
                    createArgument(eleApplicationDesc, "loader.main", "de.ixnovo.Kai.client.KaiClient");

                    // Entries named "client.*" are collected with the text up to the first dot
                    // removed, so "client.foo.bar" becomes argument "foo.bar". B2Parameter entries
                    // are put second and overwrite init parameters with the same key. They are
                    // appended after the fixed arguments in HashMap order.
                    Map<String, String> arguments = new HashMap<>();
                    servletContext.getInitParameterNames().asIterator().forEachRemaining(param -> {
                        if (param.startsWith("client.")) {
                            arguments.put(param.substring(param.indexOf(".") + 1), servletContext.getInitParameter(param));
                        }
                    });
                    B2Parameter.getInstance().getProperties().forEach((k, v) -> {
                        if (k.toString().startsWith("client.")) {
                            arguments.put(k.toString().substring(k.toString().indexOf(".") + 1), v.toString());
                        }
                    });
                    arguments.forEach((t, u) -> createArgument(eleApplicationDesc, t, u));
                }

                // Serialization is deferred to response writing and uses pretty-printed UTF-8.
                StreamingResponseBody stream = out -> {
                    try {
                        final Format format = Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name());
                        final XMLOutputter outputter = new XMLOutputter(format);
                        outputter.output(document, out);
                    } catch (Exception e) {
                        throw new RuntimeException(B2Protocol.getInstance().error(e));
                    } finally {
                        out.close();
                    }
                };

                // The generated file is cached for 30 seconds only, and the configured file name
                // is written into Content-Disposition unquoted.
                result = ResponseEntity.ok()
                        .contentType(new MediaType("application", "x-java-jnlp-file"))
                        .header(HttpHeaders.CACHE_CONTROL, "max-age=30")
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + filenameOutput)
                        .body(stream);
            }
            return result;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Backslashes are turned into slashes and the path is upper-cased first, so "\web-inf" matches
     * too. Any "..", WEB-INF or META-INF segment, or ".class" suffix is private.
     */
    private static boolean isPrivateResource(final String path) {
        final String upper = path.replace('\\', '/').toUpperCase(Locale.ROOT);
        return upper.contains("..") || upper.contains("/WEB-INF") || upper.contains("/META-INF") || upper.endsWith(".CLASS");
    }

    /**
     * A servlet init parameter wins. Otherwise B2Parameter supplies the value or the given
     * default.
     */
    private String getParameter(String key, String defaultValue) {
        String result = servletContext.getInitParameter(key);
        if (result == null)
            result = B2Parameter.getInstance().get(key, defaultValue);
        return result;
    }

    /**
     * Each argument is one element with text "name=value", and it is logged with its value.
     */
    private void createArgument(Element element, String name, String value) {
        B2Protocol.getInstance().config("JnlpCreator: createArgument " + name + " = >" + value + "<");
        final Element argument = new Element("argument");
        argument.setText(name + "=" + value);
        element.addContent(argument);
    }

    /**
     * The extension file path is webapp.dir + servletPath + "/" + href. If the file exists, the
     * element is kept as it is. Otherwise the jars in the sibling lib directory that the main
     * resources do not already list are written into a new extension JNLP. If there are none, the
     * extension element is removed.
     */
    private void createExtension(final Element eleResources, final Element information, final String servletPath, final String codebase, final String securityChildName) throws IOException {
        final Element eleExtension = eleResources.getChild("extension");
        if (eleExtension != null) {
            final String extensionHref = eleExtension.getAttributeValue("href");
            if (extensionHref != null) {
                final String webappDir = B2Parameter.getInstance().get("webapp.dir", "");
                B2Protocol.getInstance().config("JnlpCreator: workind dir = " + webappDir);
                final File file = new File(webappDir + servletPath + "/" + extensionHref);
                file.delete();

                File[] jars;
                if (file.exists()) {
                    B2Protocol.getInstance().config("JnlpCreator: found extension => " + file.getAbsolutePath());
                    return;
                } else {
                    B2Protocol.getInstance().config("JnlpCreator: create extension " + file.getAbsolutePath());

                    // Only the file names of the main jars are compared, so a lib jar is excluded
                    // whenever its name matches one of them.
                    final List<String> originalJars = getJarList(eleResources);
                    jars = new File(webappDir + servletPath + "/lib").listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith(".jar") && originalJars.contains(pathname.getName()) == false;
                        }
                    });
                    // listFiles returns null when the lib directory does not exist, which leads to
                    // the extension being removed.
                    if (jars != null && jars.length > 0) {
                        final Document document = new Document();
                        final String spec = "6.0+";
                        final Element eleRoot = new Element("jnlp");
                        // The extension reuses the main codebase and a copy of the information
                        // content, so its relative "lib/" hrefs resolve through getLib.
                        eleRoot.setAttribute("spec", spec);
                        eleRoot.setAttribute("codebase", codebase);
                        document.addContent(eleRoot);

                        final Element eleExtensionInformation = new Element("information");
                        eleExtensionInformation.addContent(information.cloneContent());
                        eleRoot.addContent(eleExtensionInformation);

                        final Element eleExtensionResources = new Element("resources");
                        eleRoot.addContent(eleExtensionResources);

                        if (securityChildName != null) {
                            final Element eleSecurity = new Element("security");
                            eleRoot.addContent(eleSecurity);
                            eleSecurity.addContent(new Element(securityChildName));
                        }

                        final Element eleDesc = new Element("component-desc");
                        eleRoot.addContent(eleDesc);

                        int i;
                        Element eleJar;
                        // The first jar is downloaded eagerly and all later ones lazily, because
                        // the check counts the jars already added.
                        for (i = 0; i < jars.length; i++) {
                            eleJar = new Element("jar");
                            eleExtensionResources.addContent(eleJar);
                            eleJar.setAttribute("href", "lib/" + jars[i].getName());
                            if (eleExtensionResources.getChildren().size() == 1) {
                                eleJar.setAttribute("download", "eager");
                            } else {
                                eleJar.setAttribute("download", "lazy");
                            }
                        }

                        try (OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(file))) {
                            Format format = Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name());
                            String formattedXml = new XMLOutputter(format).outputString(document);
                            B2Protocol.getInstance().finer("JNLP-EXT:\n" + formattedXml);
                            outputStream.write(formattedXml);
                        }
                        return;
                    }
                }
            }
            // No extension file could be provided, so the reference is dropped
            eleExtension.getParent().removeContent(eleExtension);
        }
    }

    /**
     * For each jar child with an href, the part after the last slash is collected, so
     * "lib/kai-1234.jar" gives "kai-1234.jar" and an href without a slash is kept whole.
     */
    private List<String> getJarList(final Element eleResources) {
        final List<String> result = new ArrayList<>();

        int i;
        Object object;
        Element element;
        String value;
        for (i = 0; i < eleResources.getChildren().size(); i++) {
            object = eleResources.getChildren().get(i);
            if (object instanceof Element) {
                element = (Element) object;
                if (element.getName().equals("jar")) {
                    value = element.getAttributeValue("href");
                    if (value != null) {
                        int startAt = value.lastIndexOf("/");
                        if (startAt != -1) {
                            startAt = startAt + 1;
                            value = value.substring(startAt);
                        }
                        result.add(value);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only a JNLPEnabled value of "true" (any case) enables the endpoints. A missing value counts
     * as false.
     */
    private void checkJnlpEnabled() throws ServiceException {
        boolean noProb = B2Parameter.getInstance().get("JNLPEnabled", "false").equalsIgnoreCase("true");
        if (!noProb) {
            throw new ServiceException("OpenWebStart ist nicht aktiviert.");
        }
    }
}
