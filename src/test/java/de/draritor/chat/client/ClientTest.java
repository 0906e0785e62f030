package de.draritor.chat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.draritor.chat.StandInServer;
import de.draritor.chat.common.ExtendedDataMessage;
import de.draritor.chat.common.GUI;
import de.draritor.chat.common.ModeratorMessage;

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
                    textArea.setText("  Hallo Welt \n");
                    StandInServer.button(frame, "Senden (ENTER)").doClick();
                }
            });
            ExtendedDataMessage relayed = server.receive(ExtendedDataMessage.class);
            assertEquals("Hallo Welt", relayed.getText());
            assertEquals("", textArea.getText());
            JLabel nameLabel = StandInServer.components(frame, JLabel.class).get(0);
            assertEquals(relayed.getName(), nameLabel.getText());
            assertEquals(relayed.getColor(), nameLabel.getForeground());
            assertEquals(relayed.getColor(), textArea.getForeground());

            server.send(new ModeratorMessage(ModeratorMessage.Type.SHUTDOWN, null, "server-token"));
            run.join();
            assertFalse(frame.isDisplayable());
        } finally {
            server.stop();
        }
    }
}
