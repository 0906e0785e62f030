/*
 * Three JUnit tests of the client side. The first runs the client against ChatServer with a token
 * that does not match and checks sending, the sender's name and colour, and shutdown. The second
 * loads Client through an isolated class loader and checks that it reads wishname.txt. The third
 * loads AntigoneHeadline with its images hidden or replaced and checks the banner height.
 */
package de.draritor.chat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.draritor.chat.StandInServer;
import de.draritor.chat.common.AntigoneHeadline;
import de.draritor.chat.common.ExtendedDataMessage;
import de.draritor.chat.common.GUI;
import de.draritor.chat.common.ModeratorMessage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ClientTest {

    /**
     * The server knows another token than the client's modtoken.scr, so it refuses the HELLO and the client
     * screen opens.
     */
    @Test(timeout = 60000)
    public void showsGivenNameSendsTrimmedTextAndEndsOnShutdown() throws Exception {
        // The test connects before starting the client, so its own connection is already
        // registered when the client's text is relayed to everyone.
        StandInServer server = new StandInServer("server-token");
        try {
            server.connect();
            Thread run = StandInServer.startClient();
            final JFrame frame = GUI.getGUI().getFrame();
            assertEquals("Antigone\u00a02.0 Chat: Client", frame.getTitle());

            final JTextArea textArea = StandInServer.components(frame, JTextArea.class).get(0);
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // invokeAndWait runs this on the event thread and returns only after the click
                    // has finished. So the text area has already been cleared when the assertions
                    // below read it.
                    textArea.setText("  Hallo Welt \n");
                    StandInServer.button(frame, "Senden (ENTER)").doClick();
                }
            });
            ExtendedDataMessage relayed = server.receive(ExtendedDataMessage.class);
            // Leading and trailing spaces and the newline are dropped before sending: "  Hallo
            // Welt \n" arrives as "Hallo Welt".
            assertEquals("Hallo Welt", relayed.getText());
            assertEquals("", textArea.getText());
            // The server gives the relay the sender's name and colour, so matching them checks
            // that the client shows the identity the server assigned.
            JLabel nameLabel = StandInServer.components(frame, JLabel.class).get(0);
            assertEquals(relayed.getName(), nameLabel.getText());
            assertEquals(relayed.getColor(), nameLabel.getForeground());
            assertEquals(relayed.getColor(), textArea.getForeground());

            // "server-token" matches the server's token, so ChatServer broadcasts SHUTDOWN to
            // every connection. join then waits for Client.main to return.
            server.send(new ModeratorMessage(ModeratorMessage.Type.SHUTDOWN, null, "server-token"));
            run.join();
            assertFalse(frame.isDisplayable());
        } finally {
            server.stop();
        }
    }

    /** A launcher's class loader may name the classes tree by a file URL without authority ("file:/..."). */
    @Test
    public void readsWishNameBesideClassesWhoseUrlHasNoAuthority() throws Exception {
        // The file goes into the classes tree that the loader below uses, and is deleted again in
        // finally.
        File classes = new File("target/classes");
        File wishName = new File(classes, "wishname.txt");
        Files.write(wishName.toPath(), "Moderatorin\n".getBytes(StandardCharsets.UTF_8));
        try {
            // The null parent makes this loader define its own Client class. File.toURI yields a
            // "file:/..." URL, which has no authority part.
            Class<?> client = new URLClassLoader(new URL[] {classes.toURI().toURL()}, null)
                    .loadClass(Client.class.getName());
            // The constructor and detectWishName are reached through reflection with
            // setAccessible. The expected value shows that the trailing newline is stripped.
            Constructor<?> constructor = client.getDeclaredConstructor();
            constructor.setAccessible(true);
            Method detectWishName = client.getDeclaredMethod("detectWishName");
            detectWishName.setAccessible(true);
            assertEquals("Moderatorin", detectWishName.invoke(constructor.newInstance()));
        } finally {
            wishName.delete();
        }
    }

    /** Without the logo, or with a logo that is no image, the banner draws its 200x80 text image. */
    @Test
    public void headlineFallsBackWithoutDecodableLogo() throws Exception {
        // A readable file that is not an image.
        final URL notAnImage = new File("pom.xml").toURI().toURL();
        for (final boolean missing : new boolean[] {true, false}) {
            ClassLoader loader = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, null) {
                @Override
                public URL findResource(String name) {
                    if (!name.startsWith("images/")) return super.findResource(name);
                    return missing ? null : notAnImage;
                }
            };
            JComponent headline = (JComponent) loader.loadClass(AntigoneHeadline.class.getName())
                    .getDeclaredConstructor().newInstance();
            // Height 80 is expected in both cases, the height of the fallback text image.
            assertEquals(80, headline.getMaximumSize().height);
        }
    }
}
