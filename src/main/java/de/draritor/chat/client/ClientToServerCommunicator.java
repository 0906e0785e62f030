/*
 * Owns the object-stream link to the server for one Client. The constructor sets up both streams,
 * sends the moderator hello and starts a daemon thread that reads Message objects in a loop and
 * dispatches them by type: moderator messages and list or own-info messages go into the Client,
 * while ExtendedDataMessages go to registered DataMessageListeners on that thread. Outgoing
 * messages are written on whatever thread calls sendMessage. The loop ends on the first
 * IOException, closing the streams and socket.
 */
package de.draritor.chat.client;

import de.draritor.chat.common.ClientInfo;
import de.draritor.chat.common.ClientYourInfoMessage;
import de.draritor.chat.common.ClientsListMessage;
import de.draritor.chat.common.DataMessage;
import de.draritor.chat.common.ExtendedDataMessage;
import de.draritor.chat.common.Message;
import de.draritor.chat.common.ModeratorMessage;
import de.draritor.chat.common.ModeratorToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import javax.swing.event.EventListenerList;

public class ClientToServerCommunicator implements Runnable {

    private Client client;
    private Socket socket;
    private ObjectInputStream inStream;
    private ObjectOutputStream outStream;
    private final EventListenerList listeners = new EventListenerList();

    ClientToServerCommunicator(Client client, Socket socketToServer) throws IOException {
        this.client = client;
        socket = socketToServer;
        // The output stream is created and flushed before the input stream because
        // ObjectInputStream's constructor blocks until it reads the peer's stream header.
        outStream = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        outStream.flush();
        inStream = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
        // The hello goes out before the reader thread starts, so the server's reply is read by
        // that thread.
        sendModeratorHello();
        Thread thread = new Thread(this);
        // As a daemon, the reader thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }
    
    void sendText(String text, boolean textbaustein) throws IOException {
        sendMessage(new DataMessage(text, textbaustein));
    }
    
    /**
     * Flushing pushes the buffered object onto the socket at once.
     */
    public void sendMessage(Message msg) throws IOException {
        outStream.writeObject(msg);
        outStream.flush();
    }
    
    @Override
    public void run() {
        Message msg;
        try {
            while (true) {
                try {
                    // A non-Message object fails this cast and is reported by the
                    // ClassCastException handler.
                    msg = (Message) inStream.readObject();
                    if (msg instanceof ModeratorMessage) {
                        handleModeratorMessage((ModeratorMessage) msg);
                    } else if (msg instanceof ExtendedDataMessage) {
                        // Only ExtendedDataMessages reach listeners; other types fall through to
                        // the log line.
                        fireDataMessageReceived((ExtendedDataMessage) msg);
                    } else if (msg instanceof ClientsListMessage) {
                        handleClientsListMessage((ClientsListMessage) msg);
                    } else if (msg instanceof ClientYourInfoMessage) {
                        handleMyInfoMessage((ClientYourInfoMessage) msg);
                    } else {
                        System.err.println("Unhandled message from server: " + msg.getClass() + " //// " + msg);
                    }
                } catch (ClassCastException e) {
                    System.err.println("Uuuuuh! Received illegal object (not a message!). Ignoring.");
                } catch (ClassNotFoundException e) {
                    System.err.println("Uuuuuh! Received object of unknown class " + e.getMessage() + ". Ignoring.");
                }
            }
        } catch (IOException e) {
            System.err.println("I/O exception in run() in ClientToServerCommunicator instance:");
            e.printStackTrace();
            System.err.println("Closing connection to server and leaving.");
            try {
                outStream.close();
                inStream.close();
                socket.close();
            } catch (IOException ignored) {}
            return;
        }
    }
    
    private void sendModeratorHello() throws IOException {
        String secretModeratorToken = ModeratorToken.getInstance().getToken();
        // With a token, the server's HELLO reply decides moderator status; without one the status
        // is set to false at once, which releases Client.run.
        if (secretModeratorToken != null) {
            ModeratorMessage msg = new ModeratorMessage(
                    ModeratorMessage.Type.HELLO, client.getWishName(), secretModeratorToken);
            sendMessage(msg);
        } else {
            client.setModeratorStatus(false); // No token? You can't be moderator, then...
        }
    }
    
    private void handleModeratorMessage(ModeratorMessage msg) {
        switch (msg.getType()) {
            case HELLO:
                if (msg.getToken() != null) {
                    client.setModeratorStatus(true);
                } else {
                    client.setModeratorStatus(false);
                }
                break;
            case CLIENT_JOIN:
                ClientInfo joiner = msg.getClientInfo();
                // Joins are only recorded for moderators, matching handleClientsListMessage.
                if (client.isModerator()) {
                    client.addClient(joiner);
                }
                break;
            case SHUTDOWN:
                client.initiateShutdown();
                break;
            default:
                System.err.println("Unhandled ModeratorMessage type: " + msg.getType());
                break;
        }
    }
    
    private void fireDataMessageReceived(DataMessage dataMessage) {
        Object[] listeners = this.listeners.getListenerList();
        // The listener array holds class/listener pairs, so stepping back two at a time from the
        // last pair notifies the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DataMessageListener.class) {
                DataMessageListener listener = (DataMessageListener) listeners[i + 1];
                DataMessageEvent event = new DataMessageEvent(this, dataMessage);
                listener.dataMessageReceived(event);
            }
        }
    }
    
    public synchronized void addDataMessageListener(DataMessageListener listener) {
        listeners.add(DataMessageListener.class, listener);
    }
    
    public synchronized void removeDataMessageListener(DataMessageListener listener) {
        listeners.remove(DataMessageListener.class, listener);
    }

    private void handleClientsListMessage(ClientsListMessage msg) {
        if (client.isModerator()) {
            client.setClients(msg.getClients());
        }
    }

    private void handleMyInfoMessage(ClientYourInfoMessage msg) {
        ClientInfo info = msg.getClientInfo();
        assert info.getColor() != null : "null color in received ClientInfo?!";
        // Client routes both values to the moderator pane or the client widgets.
        client.setName(info.getName());
        client.setColor(info.getColor());
    }
}
