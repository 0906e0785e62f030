/*
 * Shows the chat relayed by the server in a read-only styled pane and lets the moderator send
 * texts or end the chat. Both the send button and Enter in the text area run the same send action,
 * which passes the text and the checkbox state to client.sendText. The end button sends a SHUTDOWN
 * ModeratorMessage with the wish name and the moderator token over the client's uplink. Relayed
 * data messages arrive through a listener registered in the constructor and are handed to the
 * Swing event thread before showMessage appends them. The name setters also queue their change on
 * the event thread.
 */
package de.draritor.chat.moderator;

import de.draritor.chat.client.Client;
import de.draritor.chat.client.DataMessageEvent;
import de.draritor.chat.client.DataMessageListener;
import de.draritor.chat.common.AntigoneHeadline;
import de.draritor.chat.common.Constants;
import de.draritor.chat.common.ExtendedDataMessage;
import de.draritor.chat.common.ModeratorMessage;
import de.draritor.chat.common.ModeratorToken;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The moderator's content pane: shows the chat as the server relays it, sends texts (as Textbaustein
 * if chosen) and ends the chat for all clients.
 */
public class ModeratorPane extends JPanel {
    /**
     * Its text and colour change only through setModeratorName and setModeratorColor, each queued
     * on the event thread.
     */
    private final JLabel moderatorNameLabel = new JLabel();
    private final JTextPane chatPane = new JTextPane();
    private final JTextArea textArea = new JTextArea(3, 40);
    /**
     * Its state is read at each send, so ticking or unticking it affects only the texts sent
     * afterwards.
     */
    private final JCheckBox textbausteinBox = new JCheckBox("Als Textbaustein senden");

    public ModeratorPane(final Client client) {
        super(new BorderLayout());
        setBackground(Color.BLACK);
        setBorder(BorderFactory.createEmptyBorder(20, 48, 20, 48));

        moderatorNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        moderatorNameLabel.setFont(moderatorNameLabel.getFont().deriveFont(24f));
        final JPanel headPanel = new JPanel(new BorderLayout());
        headPanel.setBackground(Color.BLACK);
        headPanel.add(new AntigoneHeadline(), BorderLayout.CENTER);
        headPanel.add(moderatorNameLabel, BorderLayout.PAGE_END);
        add(headPanel, BorderLayout.PAGE_START);

        // Only showMessage writes to this document, always appending at its end.
        chatPane.setEditable(false);
        chatPane.setBackground(Color.BLACK);
        chatPane.setFont(chatPane.getFont().deriveFont(24f));
        add(new JScrollPane(chatPane), BorderLayout.CENTER);

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(textArea.getFont().deriveFont(24f));
        textArea.setBackground(Color.BLACK);
        textArea.setForeground(Color.WHITE);
        textArea.setCaretColor(Color.WHITE);
        // The text area is cleared and refocused right after the text is handed to the client, so
        // the moderator can keep typing.
        final Action sendAction = new AbstractAction("Senden (ENTER)") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                client.sendText(textArea.getText(), textbausteinBox.isSelected());
                textArea.setText("");
                textArea.requestFocusInWindow();
            }
        };
        // Only the key code is checked, so Shift+Enter or Ctrl+Enter also sends. Consuming the
        // event stops the JTextArea from inserting a line break.
        textArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    sendAction.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "sendCommand"));
                    e.consume();
                }
            }
        });
        // Nothing is closed here: the pane only sends SHUTDOWN, and the window stays open until
        // something else closes it. If sending fails, an error dialog is shown and the chat goes
        // on.
        final Action endAction = new AbstractAction("Chat beenden") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    client.getUplink().sendMessage(new ModeratorMessage(ModeratorMessage.Type.SHUTDOWN,
                            client.getWishName(), ModeratorToken.getInstance().getToken()));
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(null, e, "Fehler beim Senden an den Server", JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                }
            }
        };
        textbausteinBox.setBackground(Color.BLACK);
        textbausteinBox.setForeground(Color.WHITE);
        final JPanel buttonP = new JPanel(new GridLayout(0, 1, 0, 8));
        buttonP.setBackground(Color.BLACK);
        buttonP.add(textbausteinBox);
        buttonP.add(new JButton(sendAction));
        buttonP.add(new JButton(endAction));
        final JPanel inputP = new JPanel(new BorderLayout(8, 0));
        inputP.setBackground(Color.BLACK);
        inputP.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        inputP.add(new JScrollPane(textArea), BorderLayout.CENTER);
        inputP.add(buttonP, BorderLayout.LINE_END);
        add(inputP, BorderLayout.PAGE_END);

        // Every data message from the uplink is cast to ExtendedDataMessage, so this listener
        // expects only relayed messages that carry a name and a colour.
        client.getUplink().addDataMessageListener(new DataMessageListener() {
            @Override
            public void dataMessageReceived(DataMessageEvent evt) {
                final ExtendedDataMessage msg = (ExtendedDataMessage) evt.getDataMessage();
                // The listener runs outside the event thread, but Swing documents must be changed
                // on it. invokeLater runs tasks in the order they were queued, so messages keep
                // their arrival order.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(msg);
                    }
                });
            }
        });
    }

    /**
     * Can be called from any thread, because the label change is queued for the event thread.
     */
    public void setModeratorName(final String name) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                moderatorNameLabel.setText(name);
            }
        });
    }

    public void setModeratorColor(final Color color) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                moderatorNameLabel.setForeground(color);
            }
        });
    }

    /**
     * Appends a relayed message with its sender's name, in the sender's colour or, for a Textbaustein,
     * in {@link Constants#TEXTBAUSTEIN_COLOR}.
     */
    private void showMessage(ExtendedDataMessage msg) {
        // A Textbaustein always gets TEXTBAUSTEIN_COLOR, whatever colour the sender has. Any other
        // message gets the sender's colour as the server gave it.
        final SimpleAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setForeground(style, msg.isTextbaustein() ? Constants.TEXTBAUSTEIN_COLOR : msg.getColor());
        final StyledDocument doc = chatPane.getStyledDocument();
        try {
            // For example, name "Gast 1" and text "Hallo" append the line "Gast 1: Hallo\n" in a
            // single style run.
            doc.insertString(doc.getLength(), msg.getName() + ": " + msg.getText() + "\n", style);
        } catch (BadLocationException e) {
            throw new AssertionError(e); // The end of the document is always a valid location.
        }
    }
}
