/*
 * Stand-in for the chat server, which is not part of this repository: just what the client's code
 * expects of it, on loopback port 49320. Run it against the built classes:
 *     java -cp target/classes stubs/ChatServer.java [token-file]
 * The first line of the token file is the moderator token; without one, nobody becomes moderator.
 */

import de.draritor.chat.common.ClientInfo;
import de.draritor.chat.common.ClientYourInfoMessage;
import de.draritor.chat.common.ClientsListMessage;
import de.draritor.chat.common.Constants;
import de.draritor.chat.common.DataMessage;
import de.draritor.chat.common.ExtendedDataMessage;
import de.draritor.chat.common.Message;
import de.draritor.chat.common.ModeratorMessage;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatServer {
	private static final List<Connection> connections = new ArrayList<>();
	private static String token;
	private static int clientCount = 0;

	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			try (BufferedReader reader = new BufferedReader(new FileReader(args[0]))) {
				token = reader.readLine();
			}
		}
		ServerSocket serverSocket = new ServerSocket(Constants.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress());
		System.out.println("Chat server stand-in listening on " + serverSocket.getLocalSocketAddress()
				+ (token == null ? ", no moderator token" : ", with a moderator token"));
		while (true) {
			Socket socket = serverSocket.accept();
			Thread thread = new Thread(new Connection(socket));
			thread.start();
		}
	}

	static void sendToAll(Message msg, boolean moderatorsOnly) {
		for (Connection connection : snapshot()) {
			if (!moderatorsOnly || connection.moderator) {
				connection.send(msg);
			}
		}
	}

	static List<Connection> snapshot() {
		synchronized (connections) {
			return new ArrayList<>(connections);
		}
	}

	static class Connection implements Runnable {
		private final Socket socket;
		private ObjectOutputStream out;
		private volatile ClientInfo info;
		private volatile boolean moderator = false;

		Connection(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				out.flush();
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				synchronized (connections) {
					clientCount++;
					// Golden-ratio steps around the hue circle give each client a colour of its own.
					info = new ClientInfo("Gast " + clientCount, Color.getHSBColor(clientCount * 0.618034f, 0.8f, 1f));
					connections.add(this);
				}
				send(new ClientYourInfoMessage(info));
				sendToAll(new ModeratorMessage(ModeratorMessage.Type.CLIENT_JOIN, info), true);
				while (true) {
					handle((Message) in.readObject());
				}
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				System.out.println("Connection ended: " + e);
			} finally {
				synchronized (connections) {
					connections.remove(this);
				}
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		private void handle(Message msg) {
			if (msg instanceof DataMessage) {
				sendToAll(new ExtendedDataMessage((DataMessage) msg, info.getColor(), info.getName()), false);
				return;
			}
			ModeratorMessage modMsg = (ModeratorMessage) msg;
			boolean tokenValid = token != null && token.equals(modMsg.getToken());
			if (modMsg.getType() == ModeratorMessage.Type.HELLO && tokenValid) {
				moderator = true;
				if (modMsg.getWishName() != null && !modMsg.getWishName().isEmpty()) {
					info = new ClientInfo(modMsg.getWishName(), info.getColor());
				}
				send(new ModeratorMessage(ModeratorMessage.Type.HELLO, info.getName(), token));
				send(new ClientYourInfoMessage(info));
				Set<ClientInfo> clients = new HashSet<>();
				for (Connection connection : snapshot()) {
					clients.add(connection.info);
				}
				send(new ClientsListMessage(clients));
			} else if (modMsg.getType() == ModeratorMessage.Type.HELLO) {
				send(new ModeratorMessage(ModeratorMessage.Type.HELLO, null, null));
			} else if (modMsg.getType() == ModeratorMessage.Type.SHUTDOWN && tokenValid) {
				sendToAll(new ModeratorMessage(ModeratorMessage.Type.SHUTDOWN, null, null), false);
			}
		}

		synchronized void send(Message msg) {
			try {
				out.writeObject(msg);
				out.flush();
			} catch (IOException e) {
				System.out.println("Could not send to " + info.getName() + ": " + e);
			}
		}
	}
}
