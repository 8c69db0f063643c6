package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the embedded browser (JavaFX WebView, which loads pages through java.net.URL) use a dedicated
 * URL stream handler, e.g. one that authenticates with the user's client certificate, while every
 * other URL in the program keeps the JDK's own handler.
 * <p>
 * java.net.URL accepts one stream handler factory per JVM, so on first use a factory is installed
 * that, for http and https, returns a handler which looks at who opens the connection: WebKit
 * (com.sun.webkit) gets the handler last registered for the protocol, everyone else the JDK default.
 */
public final class URLStreamFactoryCustomizer {
    private static final Logger LOG = LoggerFactory.getLogger(URLStreamFactoryCustomizer.class);
    private static final String[] DISPATCHED_PROTOCOLS = {"http", "https"};

    private static final Map<String, URLStreamHandler> webkitHandlers = new ConcurrentHashMap<>();
    private static final Map<String, URL> defaultHandlerContexts = new ConcurrentHashMap<>();
    private static boolean installed = false;

    private URLStreamFactoryCustomizer() {
    }

    /** From now on WebKit opens URLs of these protocols (http/https) through handler. */
    public static synchronized void useDedicatedProxyForWebkit(URLStreamHandler handler, String... protocols) {
        for (String protocol : protocols) {
            webkitHandlers.put(protocol.toLowerCase(), handler);
        }
        install();
    }

    private static void install() {
        if (installed) {
            return;
        }
        try {
            // Capture the JDK handlers before the factory takes over (installing it empties URL's handler cache).
            for (String protocol : DISPATCHED_PROTOCOLS) {
                defaultHandlerContexts.put(protocol, new URL(protocol + "://localhost/"));
            }
            URL.setURLStreamHandlerFactory(protocol -> {
                URL defaultContext = protocol == null ? null : defaultHandlerContexts.get(protocol.toLowerCase());
                return defaultContext == null ? null : new DispatchingHandler(protocol.toLowerCase(), defaultContext);
            });
            installed = true;
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error e) {
            // Another factory was set already: the browser then uses the JDK handlers.
            LOG.warn("Could not install URL stream handler factory for the embedded browser: " + e.getMessage());
        }
    }

    static boolean isCalledFromWebkit() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("com.sun.webkit.")) {
                return true;
            }
        }
        return false;
    }

    private static final class DispatchingHandler extends URLStreamHandler {
        private final String protocol;
        private final URL defaultContext;

        private DispatchingHandler(String protocol, URL defaultContext) {
            this.protocol = protocol;
            this.defaultContext = defaultContext;
        }

        private URL target(URL u) throws MalformedURLException {
            URLStreamHandler webkitHandler = webkitHandlers.get(protocol);
            if (webkitHandler != null && isCalledFromWebkit()) {
                return new URL(null, u.toExternalForm(), webkitHandler);
            }
            // Same protocol as the context: the new URL gets the context's (JDK) handler.
            return new URL(defaultContext, u.toExternalForm());
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return target(u).openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return defaultContext.getDefaultPort();
        }
    }
}
