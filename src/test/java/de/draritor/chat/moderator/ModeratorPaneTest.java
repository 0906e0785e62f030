/*
 * One end-to-end test of the moderator view. The server gets the client's own moderator token and
 * a wish name is put beside the classes, so the client is granted moderation. The test waits for
 * the name label, then joins as a guest and writes. It checks that the guest's text is shown in
 * the guest's colour, that a Textbaustein is sent under the moderator's name and shown in
 * TEXTBAUSTEIN_COLOR, and that "Chat beenden" sends SHUTDOWN and the client's frame is then
 * disposed.
 */
package de.draritor.chat.moderator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.draritor.chat.StandInServer;
import de.draritor.chat.common.ClientYourInfoMessage;
import de.draritor.chat.common.Constants;
import de.draritor.chat.common.DataMessage;
import de.draritor.chat.common.ExtendedDataMessage;
import de.draritor.chat.common.GUI;
import de.draritor.chat.common.ModeratorMessage;
import de.draritor.chat.common.ModeratorToken;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

public class ModeratorPaneTest {

    /** Client.detectWishName reads it from the classes tree that holds Client. */
    private static final File WISHNAME = new File("target/classes/wishname.txt");

    @Test(timeout = 60000)
    public void grantedClientModeratesTheChat() throws Exception {
        // Using the token from ModeratorToken makes the client's HELLO match the server's token.
        StandInServer server = new StandInServer(ModeratorToken.getInstance().getToken());
        Files.write(WISHNAME.toPath(), "Moderatorin\n".getBytes(StandardCharsets.UTF_8));
        try {
            // Unlike ClientTest, the test connects only after the client, so it arrives as a later
            // guest.
            Thread run = StandInServer.startClient();
            final JFrame frame = GUI.getGUI().getFrame();
            assertEquals("Antigone\u00a02.0 Chat: Moderator", frame.getTitle());
            // The cast fails, and so does the test, if the client did not get the moderator pane.
            final ModeratorPane pane = (ModeratorPane) frame.getContentPane();
            // setModeratorName applies the text later on the event thread, so the loop below polls
            // until it appears.
            JLabel nameLabel = StandInServer.components(pane, JLabel.class).get(0);
            while (!"Moderatorin".equals(nameLabel.getText())) Thread.sleep(50);

            // Joins after the moderator (CLIENT_JOIN), then writes.
            server.connect();
            // The first ClientYourInfoMessage on the connection carries the colour the server gave
            // this guest.
            Color guestColor = server.receive(ClientYourInfoMessage.class).getClientInfo().getColor();
            // The text is padded with spaces. The wait below looks for ": Hallo Moderatorin\n", so
            // the chat shows it without the padding.
            server.send(new DataMessage(" Hallo Moderatorin ", false));
            JTextPane chat = StandInServer.components(pane, JTextPane.class).get(0);
            while (!chat.getText().contains(": Hallo Moderatorin\n")) Thread.sleep(50);
            // The colour is read at the first character of the text, inside the run that
            // showMessage styled.
            assertEquals(guestColor, colorAt(chat, chat.getText().indexOf("Hallo Moderatorin")));

            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // The first text area and the first checkbox in tree order are the input and
                    // the Textbaustein box.
                    StandInServer.components(pane, JTextArea.class).get(0).setText("Bitte freundlich bleiben");
                    StandInServer.components(pane, JCheckBox.class).get(0).setSelected(true);
                    StandInServer.button(pane, "Senden (ENTER)").doClick();
                }
            });
            // Relays that are not Textbausteine are skipped until the moderator's message arrives.
            ExtendedDataMessage sent;
            do {
                sent = server.receive(ExtendedDataMessage.class);
            } while (!sent.isTextbaustein());
            assertEquals("Moderatorin", sent.getName());
            assertEquals("Bitte freundlich bleiben", sent.getText());
            while (!chat.getText().contains("Moderatorin: Bitte freundlich bleiben")) Thread.sleep(50);
            // The Textbaustein colour wins over the moderator's own colour.
            assertEquals(Constants.TEXTBAUSTEIN_COLOR, colorAt(chat, chat.getText().indexOf("Bitte freundlich")));

            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // The click sends SHUTDOWN with the valid token. The server then broadcasts
                    // it, and the client's thread ends.
                    StandInServer.button(pane, "Chat beenden").doClick();
                }
            });
            assertEquals(ModeratorMessage.Type.SHUTDOWN, server.receive(ModeratorMessage.class).getType());
            run.join();
            assertFalse(frame.isDisplayable());
        } finally {
            // The wish name file is removed so later runs do not start as "Moderatorin".
            WISHNAME.delete();
            server.stop();
        }
    }

    /**
     * Returns the foreground of the character element covering pos. Each insertString call in
     * showMessage forms such a run.
     */
    private static Color colorAt(JTextPane chat, int pos) {
        StyledDocument doc = chat.getStyledDocument();
        return StyleConstants.getForeground(doc.getCharacterElement(pos).getAttributes());
    }
}
