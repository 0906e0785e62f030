/*
 * Test helper that starts ChatServer.java in its own JVM with a token file and waits until that
 * server accepts connections on the default loopback port. Afterwards, connect opens one more
 * client connection over object streams, and send and receive exchange messages through it. Call
 * connect before send or receive, and stop at the end. Static helpers find Swing components by
 * type or button text, and launch Client.main in a thread of its own.
 */
package de.draritor.chat;

import de.draritor.chat.client.Client;
import de.draritor.chat.common.Constants;
import de.draritor.chat.common.GUI;
import de.draritor.chat.common.Message;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

/**
 * Runs the chat server stand-in (stubs/ChatServer.java) as the README does, and talks to it as one more client.
 */
public final class StandInServer {
    private final Process process;
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    public StandInServer(String token) throws Exception {
        // ChatServer reads only the first line of this file as the token.
        File tokenFile = File.createTempFile("token", ".txt");
        tokenFile.deleteOnExit();
        Files.write(tokenFile.toPath(), (token + "\n").getBytes(StandardCharsets.ISO_8859_1));
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "stubs/ChatServer.java", tokenFile.getPath()).redirectErrorStream(true)
                .redirectOutput(new File("target/stand-in-server.log")).start();
        // Polls up to 151 times at 200 ms intervals, so about 30 seconds. After that the last
        // ConnectException is thrown.
        for (int tries = 0; ; tries++) {
            try {
                new Socket(InetAddress.getLoopbackAddress(), Constants.DEFAULT_PORT).close();
                return;
            } catch (ConnectException e) {
                if (tries == 150) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Joins the chat as a client of its own. */
    public void connect() throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), Constants.DEFAULT_PORT);
        // With this timeout a receive with nothing matching fails after 20 seconds instead of
        // blocking the test.
        socket.setSoTimeout(20000);
        out = new ObjectOutputStream(socket.getOutputStream());
        // The ObjectInputStream constructor blocks until it reads the peer's stream header.
        // Flushing our own header first keeps the two sides from waiting on each other.
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }

    public void send(Message msg) throws IOException {
        out.writeObject(msg);
        out.flush();
    }

    /** Reads messages until one of the given type arrives. */
    public <T extends Message> T receive(Class<T> type) throws Exception {
        // Messages of other types, such as the initial ClientYourInfoMessage, are read and
        // dropped. The 20-second timeout applies to each read.
        while (true) {
            Object msg = in.readObject();
            if (type.isInstance(msg)) return type.cast(msg);
        }
    }

    public void stop() throws Exception {
        // The socket is null when connect was never called.
        if (socket != null) socket.close();
        // Waiting for the process to exit frees the port before the next test starts its own
        // server.
        process.destroy();
        process.waitFor();
    }

    /** All components of the given type below the container, in tree order. */
    public static <T extends Component> List<T> components(Container container, Class<T> type) {
        // Depth-first in tree order. A match that is itself a Container is still searched below.
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(components((Container) c, type));
        }
        return found;
    }

    /** Runs the client against localhost in a thread of its own and waits until its frame shows. */
    public static Thread startClient() throws InterruptedException {
        Thread run = new Thread(new Runnable() {
            @Override
            public void run() {
                Client.main(new String[] {"-server", "localhost"});
            }
        });
        // The loop below has no limit of its own, so only a test timeout ends it if the frame
        // never shows.
        run.start();
        while (!GUI.getGUI().getFrame().isShowing()) Thread.sleep(50);
        return run;
    }

    /**
     * Returns the first button, in tree order, whose text matches exactly. Otherwise it fails the
     * test, naming the text.
     */
    public static JButton button(Container container, String text) {
        for (JButton b : components(container, JButton.class)) {
            if (text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }
}
