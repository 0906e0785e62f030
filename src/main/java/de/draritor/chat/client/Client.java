/*
 * Runs one chat client session: it reads an optional wish name from a file beside the code
 * location, resolves the server from the command line or a dialog, and opens a socket handed to
 * ClientToServerCommunicator, whose own reader thread calls back into this class. The main thread
 * blocks on modLock until setModeratorStatus has run, then builds either a reflectively loaded
 * ModeratorPane or the plain client panel on the Swing event thread, enters full screen and sleeps
 * until the frame is closed. Name and color updates from the server go to the moderator pane by
 * reflection once frameUsable is true, or to the client widgets once guiInited is true. The locks
 * modLock, frameLock, guiInitLock and clientsLock each guard their own piece of this shared state.
 */
package de.draritor.chat.client;

import de.draritor.chat.common.AntigoneHeadline;
import de.draritor.chat.common.ClientInfo;
import de.draritor.chat.common.Constants;
import de.draritor.chat.common.GUI;
import de.draritor.chat.moderator.ModeratorPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.SocketFactory;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The Client Main class.
 */
public final class Client {
    /**
     * Looked up in the directory holding the JAR, or inside the classes directory, by
     * detectWishName; only its first line is used.
     */
    private static final String WISHNAME_FILENAME = "wishname.txt";

    private SocketFactory socketFactory = SocketFactory.getDefault();
    /**
     * Name shown above the text area until the server's own-info message replaces it through
     * setName; assigned on the event thread.
     */
    private String clientName = "Kim"; // TODO: Ensure UTF-8 on this one, possibly ask?
    /**
     * Color used for the text, the name label and the text area border until setColor replaces it.
     */
    private Color clientColor = new Color(150,35,31);
    /**
     * Raw dialog input, written on the event thread inside invokeAndWait and read afterwards by
     * the waiting thread; null means the user pressed Cancel.
     */
    private String serverIP;
    private InetAddress serverAddress;
    private Socket socket;
    private JFrame frame;

    /**
     * This locks & guards access to the {@link #frameUsable} flag.
     */
    private final Object frameLock = new Object();

    /**
     * Flag stating whether the client {@link #frame} is usable now.
     * Has to be accessed not before setting / seeing it set once.
     */
    private boolean frameUsable = false;
    /**
     * These widgets are created only by fillClientFrameNoModerator, so they stay null in moderator
     * mode; refreshClientGUI checks guiInited before touching them.
     */
    private JScrollPane textAreaPane = null;
    private JTextArea textArea;
    private JButton sendButton;
    private JLabel clientNameLabel;
    /**
     * Written under modLock by setModeratorStatus, but isModerator, fillClientFrame, setName and
     * setColor read it without the lock.
     */
    private boolean moderatorStatus = false;
    /**
     * Becomes true on the first setModeratorStatus call; run waits for it before building any GUI.
     */
    private boolean moderatorStatusSet = false;

    /**
     * This locks & guards access to {@link #moderatorStatus} and {@link #moderatorStatusSet}.
     */
    private final Object modLock = new Object();

    /**
     * Created by connectToServer; sendText and getUplink depend on it.
     */
    private ClientToServerCommunicator netcomm;
    private final Object clientsLock = new Object();
    /**
     * Null until setClients stores the server's list; addClient adds to whatever set was stored
     * there.
     */
    private Set<ClientInfo> clients = null;

    /**
     * Only main creates an instance.
     */
    private Client() {
    }

    /**
     * Called from the communicator's constructor when there is no token, from its reader thread on
     * a HELLO reply, and from fillClientFrame's fallback; a later call overwrites the earlier
     * value, and notifyAll wakes run.
     */
    public void setModeratorStatus(boolean status) {
        synchronized (modLock) {
            moderatorStatus = status;
            moderatorStatusSet = true;
            modLock.notifyAll();
        }
    }

    boolean isModerator() {
        return moderatorStatus;
    }

    /**
     * Returns the client JFrame fetched from the GUI.
     */
    public JFrame getFrame() {
        return frame;
    }


    // *******************************************************************
    // * Instance things                                                 *
    // *******************************************************************


    private void run(InetAddress passedServerAddress) {
        // Read before connecting because the communicator's constructor already sends the hello
        // message that carries the wish name.
        wishName = detectWishName();
        // Without a usable command-line address, the dialog loops until a name resolves or exits
        // the JVM on Cancel.
        if (passedServerAddress == null) {
            askUserForServer();
        } else {
            serverAddress = passedServerAddress;
        }
        try {
            connectToServer();
        } catch (IOException ex) {
            // A failed connection is fatal: the error is shown, then the JVM exits with status 3.
            JOptionPane.showMessageDialog(null, ex,
                    "Error while connecting to server", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            System.exit(3);
        }
        GUI g = GUI.getGUI();
        try {
            frame = g.getFrame();

            // Wait for moderator decision
            synchronized (modLock) {
                // The status arrives from the communicator, either during connectToServer (no
                // token) or later on its reader thread (HELLO reply).
                while (!moderatorStatusSet) {
                    try {
                        modLock.wait();
                    } catch (InterruptedException ie) { continue;}
                    break;
                }
            }

            // frameUsable is set only after the content pane is filled, so callModerator cannot
            // reach the pane before it is a ModeratorPane.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fillClientFrame(frame);
                    synchronized (frameLock) {
                        frameUsable = true;
                        frameLock.notifyAll();
                    }
                }
            });
            // Called from this thread right after scheduling, without waiting for the content to
            // be built.
            g.enterFullScreen();
            // Sleep until the frame window is killed.
            // Must wait in this thread, but create and destroy GUI in GUI thread.
            final Object waitLock = new Object();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The close button then only beeps through windowClosing; the window really
                    // closes when dispose is called, e.g. by initiateShutdown, which fires
                    // windowClosed.
                    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                    frame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent evt) {
                            Toolkit.getDefaultToolkit().beep();
                        }

                        @Override
                        public void windowClosed(WindowEvent evt) {
                            if (frame.isDisplayable()) frame.dispose();
                            synchronized (waitLock) {
                                // Wakes the main thread blocked on waitLock below.
                                waitLock.notify();
                            }
                        }
                    });
                }
            });
            // Keeps the main thread parked until windowClosed fires; an interrupt just restarts
            // the wait.
            synchronized (waitLock) {
                while (true) {
                    try {
                        waitLock.wait();
                        break;
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } finally {
            // Full screen is left even if the wait ends with an exception.
            g.leaveFullScreen();
        }
    }

    /**
     * Runs on the event thread; loading ModeratorPane by name means a missing class shows up as an
     * exception here and falls through to the client GUI.
     */
    private void fillClientFrame(JFrame frame) {
        if (moderatorStatus) {
            frame.setTitle("Antigone\u00a02.0 Chat: Moderator");
            try {
                @SuppressWarnings("unchecked")
                Class<ModeratorPane> cl = (Class<ModeratorPane>) Class.forName("de.draritor.chat.moderator.ModeratorPane");
                // ModeratorPane must offer a public constructor taking this Client.
                Constructor<ModeratorPane> constr = cl.getConstructor(Client.class);
                frame.setContentPane(constr.newInstance(this));

            } catch (Exception e) {
                System.err.println("I do not have the software (GUI classes) for being moderator! Running with client GUI instead. By the way, exception was:");
                e.printStackTrace();
                System.err.println("The above exception is nothing to worry about.");
                // Resetting the status makes later setName and setColor calls take the client path
                // instead of calling a pane that was never installed.
                setModeratorStatus(false);
                fillClientFrameNoModerator(frame);
            }
        } else {
            fillClientFrameNoModerator(frame);
        }
    }

    private void fillClientFrameNoModerator(JFrame frame) {
        frame.setTitle("Antigone\u00a02.0 Chat: Client");
        {
            // The cast and the BorderLayout constraints below assume the frame's content pane is a
            // JPanel with a BorderLayout.
            final JPanel cp = (JPanel) frame.getContentPane();

            cp.setBackground(Color.BLACK);

            cp.setBorder(BorderFactory.createEmptyBorder(20, 48, 20, 48));

            {
                // Text and foreground are filled in later by refreshClientGUI.
                clientNameLabel = new JLabel();
                clientNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
                clientNameLabel.setFont(clientNameLabel.getFont().deriveFont(24f));
                clientNameLabel.setBorder(BorderFactory.createEmptyBorder(3, 20, 3, 20));
                clientNameLabel.setBackground(Color.BLACK);
                clientNameLabel.setOpaque(true);

                final JPanel headPanel = new JPanel(new BorderLayout());
                headPanel.setOpaque(true);
                headPanel.setBackground(Color.BLACK);
                headPanel.add(new AntigoneHeadline(), BorderLayout.CENTER);
                headPanel.add(clientNameLabel, BorderLayout.PAGE_END);

                cp.add(headPanel, BorderLayout.PAGE_START);
            }

            textArea = new JTextArea();
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setFont(textArea.getFont().deriveFont(48f));
            textArea.setBackground(Color.BLACK);
            textAreaPane = new JScrollPane(textArea);
            textAreaPane.setBackground(Color.BLACK);
            textAreaPane.setOpaque(true);
            cp.add(textAreaPane, BorderLayout.CENTER);

            final Action sendAction = new AbstractAction() {
                @Override
                public final void actionPerformed(ActionEvent evt) {
                    String txt = textArea.getText();
                    // Exactly this text disposes the frame, ending the session; it is neither sent
                    // nor cleared from the text area.
                    if ("mAgIc shutDowN!".equals(txt)) {
                        initiateShutdown();
                    } else {
                        // Plain typed text is sent with the flag false, then the field is cleared
                        // and refocused for the next message.
                        sendText(txt, false);
                        textArea.setText("");
                        textArea.requestFocusInWindow();
                    }
                }
            };
            sendButton = new JButton("Senden (ENTER)");
            sendButton.setFont(sendButton.getFont().deriveFont(48f));

            // Enter sends instead of inserting a newline; consuming it in all three key phases
            // keeps it out of the text.
            textArea.addKeyListener(new KeyListener() {

                @Override
                public void keyTyped(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        e.consume();
                    }
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // A synthesized ActionEvent lets Enter reuse the same action as the
                        // button.
                        sendAction.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "sendCommand"));
                       e.consume();
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        e.consume();
                    }
                }
            });

            sendButton.addActionListener(sendAction);

            JPanel buttonP = new JPanel(new BorderLayout());
            buttonP.setBackground(Color.BLACK);
            buttonP.setOpaque(true);
            buttonP.setBorder(BorderFactory.createEmptyBorder(8, 80, 0, 80));
            buttonP.add(sendButton, BorderLayout.CENTER);
            cp.add(buttonP, BorderLayout.PAGE_END);

            // Set only after every widget exists, then refreshClientGUI applies any name or color
            // that arrived earlier.
            synchronized (guiInitLock) {
                guiInited = true;
            }
            refreshClientGUI();
        }
    }

    /**
     * Send failures are shown in a dialog and logged, never rethrown to the caller.
     */
    public void sendText(String text, boolean textbaustein) {
        try {
            netcomm.sendText(text, textbaustein);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e, "Error while sending message to server", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        InetAddress addr = null;
        // Accepts no arguments or exactly "-server <name>" with a non-empty name; an unresolvable
        // name leaves addr null so run falls back to the dialog.
        if (args.length == 2 && "-server".equals(args[0]) && (args[1].length() > 0)) {
            addr = resolveAddress(args[1]);
            if (addr == null) {
                System.err.println("Could not resolve address passed on command line.");
                System.err.println("Please enter a new one via the GUI.");
                System.err.println("");
            }
        } else if (args.length > 0) {
            System.err.println("This software either takes no parameter or the following:");
            System.err.println("    -server <server>");
            System.err.println("");
            System.err.println("    <server> is a server name or an IP address.");
            System.err.println("");
            System.exit(1); // Invalid arguments.
            return;
        }
        new Client().run(addr);
    }

    /**
     * Asks the user for a server he wants to connect to, and asks again if that name cannot be resolved.
     * <hr>This method is associated with {@link #connectToServer()}. Call this one first, then the other.
     * <br><br><u>Note on use</u>: Retries the dialog when interrupted. May terminate the JVM if the user presses "Cancel".
     */
    private void askUserForServer() {
        while (true) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {  // TODO: Ensure UTF-8 usage on this one?
                        //noinspection DialogTitleCapitalization
                        serverIP = JOptionPane.showInputDialog(null, "Server-Hostname oder -IP?");
                    }
                });
            } catch (InvocationTargetException ite) {
                ite.printStackTrace();
                // A failure inside the dialog code is wrapped and rethrown as an AssertionError.
                throw new AssertionError(ite); // Is a run-time problem.
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                continue;
            }
            // Cancel ends the program with status 0.
            if (serverIP == null) System.exit(0); // user pressed Cancel
            serverAddress = resolveAddress(serverIP);
            if (serverAddress != null) {
                break;
            }
            //noinspection DialogTitleCapitalization
            JOptionPane.showMessageDialog(null, "Kann (Adresse/)Hostnamen nicht aufl\u00f6sen.\nBitte erneut versuchen.",
                    "Fehler: ung\u00fcltiger Servername", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Connects to the server specified by {@link #serverAddress}, using port 49320.
     *
     * <hr>This method is associated with {@link #askUserForServer()}. Use that method first, then use this one.
     *
     * @throws IOException when there was an error creating the socket or setting up the communication
     */
    private void connectToServer() throws IOException {
        assert serverAddress != null;
        socket = socketFactory.createSocket(serverAddress, Constants.DEFAULT_PORT);
        // The communicator's constructor sends the hello and starts its reader thread, so
        // moderator status may already be set when this returns.
        netcomm = new ClientToServerCommunicator(this, socket);
        // Send the hello message... this is done by the communicator itself.
    }

    public ClientToServerCommunicator getUplink() {
        return netcomm;
    }

    /**
     * Replaces the stored set with the server's set as a whole.
     */
    void setClients(Set<ClientInfo> clients) {
        synchronized (clientsLock) {
            this.clients = clients;
        }
    }

    void addClient(ClientInfo client) {
        // TODO: Inform moderator might be neat.
        synchronized (clientsLock) {
            clients.add(client);
        }
    }


    // *******************************************************************
    // * Methods                                                         *
    // *******************************************************************

    private static InetAddress resolveAddress(String address) {
        // Looks the name up through the platform resolver; an unknown host yields null so callers
        // can ask again.
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Called on the reader thread; the moderator path blocks it until the frame is usable, while
     * the client path stores the name on the event thread even before the GUI exists.
     */
    void setName(String name) {
        if (moderatorStatus) {
            callModerator("setModeratorName", name);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Client.this.clientName = name;
                    refreshClientGUI();
                }
            });
        }
    }

    /**
     * Same routing as setName, with the color passed to the moderator pane as the single argument.
     */
    void setColor(Color color) {
        if (moderatorStatus) {
            callModerator("setModeratorColor", color);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Client.this.clientColor = color;
                    refreshClientGUI();
                }
            });
        }
    }

    // Must be accessed in synchronized(guiInitLock)
    private boolean guiInited = false;
    private final Object guiInitLock = new Object();

    private String wishName;

    /**
     * Repaint the text area and clientname label according to the current name and color values.
     * Does nothing until the GUI has been created.
     */
    private void refreshClientGUI() {
        // Only the flag is read under the lock; the widget updates below happen on the event
        // thread, where every caller runs.
        synchronized (guiInitLock) {
            if (! guiInited) return;
        }
        // Builds, from outside in, 12 px of vertical space, a 2 px line in the client color and
        // 20/18 px of padding around the text.
        textAreaPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(12, 0, 12, 0),
                        BorderFactory.createLineBorder(clientColor, 2)),
                BorderFactory.createEmptyBorder(20, 18, 20, 18)));
        textArea.setForeground(clientColor);
        clientNameLabel.setForeground(clientColor);
        clientNameLabel.setText(clientName);
    }

    /**
     * Called on the event thread by the send action and on the reader thread on a SHUTDOWN
     * message; disposing fires windowClosed, which releases run.
     */
    void initiateShutdown() {
        Runnable disposer = new Runnable() {
            @Override public void run() { frame.dispose(); }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            disposer.run();
        } else {
            SwingUtilities.invokeLater(disposer);
        }
    }

    public Color getClientColor() {
        return clientColor;
    }

    /**
     * Reflectively calls a method on the {@link ModeratorPane}, which is the main JFrame content pane.
     * Waits until the frame is usable.
     * @param args the arguments; the method is looked up by their runtime classes, so primitives can't be passed.
     */
    private void callModerator(String methodName, Object...args) {
        // Blocks until the runnable in run has filled the frame; an interrupt restarts the wait.
        synchronized (frameLock) {
            while (! frameUsable) {
                try {
                    frameLock.wait();
                } catch (InterruptedException ie) { continue; }
                break;
            }
        }
        Object moderatorPane = frame.getContentPane();
        try {
            Class<?> cl = moderatorPane.getClass();
            // Parameter types come from the arguments' runtime classes, so a String argument finds
            // a String parameter; a null argument throws here and is logged below.
            Class<?>[] classes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                classes[i] = args[i].getClass();
            }
            Method method = cl.getMethod(methodName, classes);
            method.invoke(moderatorPane, args);
        } catch (Throwable e) {
            System.err.println("I could not reflectively call the moderator method. :-( Ignoring the following exception:");
            e.printStackTrace();
        }
    }

    /**
     * Gets the wish name detected at client program start, or <code>null</code> if there is none.
     */
    public String getWishName() {
        return wishName;
    }

    /**
     * Reads the first line of the wish name file located next to the JAR (or classes/ tree) as UTF-8.
     * Any failure is reported on stderr and ignored.
     *
     * @return the name read from the wish name file or <code>null</code> if there is no success.
     */
    private String detectWishName() {
        String theName = null;
        try {
            // Example: with the code at file:/opt/chat/client.jar the file is
            // /opt/chat/wishname.txt; with a classes directory the file is looked for inside it.
            URL url = Client.class.getProtectionDomain().getCodeSource().getLocation();

            // The URI is rebuilt from protocol, authority and path, leaving out any query or
            // fragment.
            String uriString = url.getProtocol() + "://" + (url.getAuthority() == null ? "" : url.getAuthority()) + url.getPath();
            File fil = new File(new URI(uriString));
            if (fil.isFile()) fil = fil.getParentFile();
            fil = new File(fil, WISHNAME_FILENAME);

            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(fil), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this is not expected to happen.
                throw new Error("broken implementation; does not support UTF-8", e);
            } catch (FileNotFoundException e) {
                // A missing file is the normal case and returns null without logging.
                return null;
            }

            // Only the first line counts; an empty file gives null.
            theName = reader.readLine();
            try {
                reader.close();
            } catch (IOException ioEx) {
                // no problem.
            }
            return theName;
        } catch (Throwable th) { // Catch *everything* here.
            System.err.println("[wishName] Caught a Throwable in detectWishName:");
            th.printStackTrace();
            System.err.println("[wishName] Ignoring and continuing without wishName.");
            return theName;
        }
    }
}
