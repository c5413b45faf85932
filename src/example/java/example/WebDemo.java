/*
 * Starts Jetty on the loopback interface, serving the JSF web application from src/example/webapp
 * with JSP support, and reports the port actually bound; main then blocks until the server stops.
 */
package example;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/** Runs the example web application (src/example/webapp) in embedded Jetty on 127.0.0.1. */
public class WebDemo {
	public static Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		// The path is relative to the working directory, so the demo is launched from the project
		// root.
		WebAppContext webapp = new WebAppContext("src/example/webapp", "/");
		// Classes are looked up on the launching classpath first, so the webapp shares the JVM's
		// copies.
		webapp.setParentLoaderPriority(true);
		// Container jar scanning is limited to the MyFaces implementation jar, whose descriptors
		// and tag libraries the webapp picks up.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/myfaces-impl-[^/]*\\.jar$");
		// Installs the Jasper initializer so JSP pages compile and run.
		webapp.addBean(new ServletContextHandler.Initializer(webapp, new JettyJasperInitializer()), true);
		server.setHandler(webapp);
		server.start();
		return server;
	}

	public static int port(Server server) {
		// getLocalPort gives the port really bound, which differs from the requested one when 0
		// asked for a free port.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The argument is the port; 0 picks a free one. */
	public static void main(String[] args) throws Exception {
		// Without an argument the port is 8080.
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("jacn web example: http://127.0.0.1:" + port(server) + "/index.jsf");
		server.join();
	}
}
