/*
 * Typed control message: one constructor sets the wish name and token, the other sets the client
 * info, and getters for fields a constructor leaves unset return null.
 */
package de.draritor.chat.common;

public final class ModeratorMessage extends ControlMessage {

	public enum Type {
		HELLO, CLIENT_JOIN, SHUTDOWN
	}

	private ClientInfo clientInfo;
	private Type type;
	private String token, wishName;

	public ModeratorMessage(Type type, String wishName, String token) {
		this.type = type;
		this.wishName = wishName;
		this.token = token;
	}

	public ModeratorMessage(Type type, ClientInfo clientInfo) {
		this.type = type;
		this.clientInfo = clientInfo;
	}

	public Type getType() {
		return type;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public String getToken() {
		return token;
	}

	public String getWishName() {
		return wishName;
	}
}
