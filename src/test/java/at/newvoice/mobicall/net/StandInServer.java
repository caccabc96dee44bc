/*
 * Compiles the server source into target/standin-server and loads it through a class loader whose
 * parent is the platform loader, so the server does not see the test's or Robolectric's classes.
 * The loaded class is cached for the whole JVM, so the source is compiled only once. Each instance
 * calls the static start method once, passing the port and then the options, and keeps the object
 * it returns. The command, await and stop methods then call instance methods on that object by
 * reflection.
 */
package at.newvoice.mobicall.net;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import javax.tools.ToolProvider;

/** Runs stubs/server/AlarmServer.java in-process on a free loopback port, outside Robolectric's class loader. */
public final class StandInServer {
    /**
     * Shared by every instance and set only inside the synchronized load, so two tests starting
     * servers at once still compile the source only once.
     */
    private static Class<?> serverClass;
    final Object server;
    public final int port;

    public StandInServer(String... options) throws Exception {
        // Picks a port whose next port up was also free when it was checked.
        this(freePortPair(), options);
    }

    public StandInServer(int port, String... options) throws Exception {
        this.port = port;
        // The port goes first and the options follow, so port 40000 with options {"a"} gives the
        // arguments {"40000", "a"}.
        String[] args = new String[options.length + 1];
        args[0] = String.valueOf(port);
        System.arraycopy(options, 0, args, 1, options.length);
        // The cast to Object makes invoke pass the array as the single String[] argument instead
        // of spreading it into separate arguments; the null target works because start is static.
        server = load().getMethod("start", String[].class).invoke(null, (Object) args);
    }

    static synchronized Class<?> load() throws Exception {
        if (serverClass == null) {
            File out = new File("target/standin-server");
            out.mkdirs();
            // The compiler returns 0 on success, and any other result aborts the test before a
            // class is loaded.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), "stubs/server/AlarmServer.java") != 0)
                throw new IllegalStateException("stand-in server does not compile");
            ClassLoader loader = new URLClassLoader(new URL[]{out.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
            serverClass = loader.loadClass("AlarmServer");
        }
        return serverClass;
    }

    /** A port p with p+1 free too (the second link). */
    static int freePortPair() throws Exception {
        // Tries at most 20 times, then gives up with the exception below.
        for (int i = 0; i < 20; i++) {
            int p;
            // Binding to port 0 lets the system choose a free port, which the try block releases
            // again right away.
            try (ServerSocket s = new ServerSocket(0)) {
                p = s.getLocalPort();
            }
            // If p+1 can be bound, p is returned; if not, the failure is ignored and a new pair is
            // tried.
            try (ServerSocket s = new ServerSocket(p + 1)) {
                return p;
            } catch (Exception ignored) {
            }
        }
        throw new IllegalStateException("no free port pair");
    }

    public void command(String line) throws Exception {
        // Relies on serverClass, which the constructor has already filled through load.
        serverClass.getMethod("command", String.class).invoke(server, line);
    }

    /** The first message the phone sent that holds the fragment, waiting up to ms; null if none came. */
    public String await(String fragment, long ms) throws Exception {
        return (String) serverClass.getMethod("await", String.class, long.class).invoke(server, fragment, ms);
    }

    public void stop() throws Exception {
        serverClass.getMethod("stop").invoke(server);
    }
}
