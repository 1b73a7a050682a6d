/*
 * Starts an embedded Jetty HTTP server that serves five forum API endpoints under /db/api/, and
 * all of them share one JDBC connection opened from system properties. main reads the port
 * property (default 5000), opens the connection, builds the server, starts it and then blocks.
 * createServer takes the port and the connection as parameters, so a caller can bind port 0 and
 * keep its own connection.
 */
package API;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import API.thread.ThreadCreate;
import API.user.UserDetails;
import API.user.UserFollow;
import API.user.UserUnfollow;
import API.user.UserUpdate;

public class Main {

    public static void main(String[] args) throws Exception {
        // The connection opens before the server is built, so a database failure ends startup
        // before any port is bound. A non-numeric port property throws NumberFormatException.
        Server server = createServer(Integer.parseInt(System.getProperty("port", "5000")), connect());
        server.start();
        // start returns once the server is listening, and join then blocks the main thread until
        // the server stops.
        server.join();
    }

    /**
     * Each setting falls back to its default only when the matching system property is unset.
     */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mysql://localhost:3306/forum?useSSL=false"),
                System.getProperty("db.user", "forum"),
                System.getProperty("db.password", "forum"));
    }

    /**
     * Every servlet gets the same Connection object, so requests handled at the same time share
     * it, and the caller owns closing it. Each mapping is an exact servlet path that includes the
     * trailing slash.
     */
    public static Server createServer(int port, Connection myConn) {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new UserDetails(myConn)), "/db/api/user/details/");
        context.addServlet(new ServletHolder(new UserFollow(myConn)), "/db/api/user/follow/");
        context.addServlet(new ServletHolder(new UserUnfollow(myConn)), "/db/api/user/unfollow/");
        context.addServlet(new ServletHolder(new UserUpdate(myConn)), "/db/api/user/updateProfile/");
        context.addServlet(new ServletHolder(new ThreadCreate(myConn)), "/db/api/thread/create/");
        // With port 0 the operating system picks a free port, which can then be read back from the
        // server's connector.
        Server server = new Server(port);
        server.setHandler(context);
        return server;
    }
}
