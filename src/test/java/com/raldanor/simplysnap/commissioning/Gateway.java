/*
 * Launches stubs/gateway/GatewayStub.java in a child JVM taken from the running Java home. It
 * reads its port from the first output line, then a daemon thread keeps collecting every later
 * stdout line until close destroys the process. Stderr is discarded. Use address and lines only
 * after construction, and close it when done, for example with try-with-resources.
 */
package com.raldanor.simplysnap.commissioning;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The gateway stand-in of stubs/gateway, started as the README starts it, on a free port. */
final class Gateway implements AutoCloseable {
    final Process process;
    final int port;
    /**
     * Copy-on-write, so a test can read the lines while the reader thread is still appending.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    Gateway(String user, String password) throws IOException {
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dsun.stdout.encoding=UTF-8", "stubs/gateway/GatewayStub.java", "0", user, password)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String first = out.readLine();
        // The port is whatever follows the last space of the first line, so a first line ending in
        // "port 40123" gives 40123.
        port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // The stand-in has stopped.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    String address() {
        return "127.0.0.1:" + port;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
