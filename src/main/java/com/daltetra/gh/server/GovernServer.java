/*
 * main loads configuration, then logging, then builtins, and then blocks on the server that start
 * builds. start sets up one connector, a root context whose Spring dispatcher serves every path,
 * and a filter that wraps each response in a counting wrapper. It returns the started server, so a
 * caller can read the port actually bound or join it.
 */
package com.daltetra.gh.server;

import com.daltetra.common.server.CountingHttpServletResponseWrapper;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.BuiltinsLoader;
import com.daltetra.gh.GHSpring;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServletResponse;

import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the server: embedded Jetty on dip.properties' dku.server.port (and dku.server.host, by default
 * 127.0.0.1), with Spring's DispatcherServlet over GHSpring's web context.
 */
public class GovernServer {
    public static Server start() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // With dku.server.port=0 Jetty binds a free port at start, and callers read it from the
        // connector once start returns.
        connector.setHost(DKUApp.getProperty("dku.server.host", "127.0.0.1"));
        connector.setPort(DKUApp.getProperty("dku.server.port", 8080));
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler("/");
        ServletHolder dispatcher = new ServletHolder("dispatcher", new DispatcherServlet(GHSpring.webContext()));
        // A positive init order makes the dispatcher, and with it the Spring web context,
        // initialise when the server starts rather than on the first request.
        dispatcher.setInitOrder(1);
        // Multipart uploads keep their temporary parts under the JVM temp directory; WebConfig's
        // StandardServletMultipartResolver relies on this servlet-level multipart config to parse
        // them.
        dispatcher.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(dispatcher, "/");
        Filter counting = (req, resp, chain) -> chain.doFilter(req, new CountingHttpServletResponseWrapper((HttpServletResponse) resp));
        // Only REQUEST dispatches are wrapped; forwards, includes and error dispatches pass
        // through as they are.
        context.addFilter(new FilterHolder(counting), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.BACKEND);
        BuiltinsLoader.load();
        // join blocks the main thread until the server stops, which keeps the process running.
        start().join();
    }
}
