/*
 * Control message that wraps a single ClientInfo, stored as given and returned by its getter.
 */
package de.draritor.chat.common;

public class ClientYourInfoMessage extends ControlMessage {
	private ClientInfo clientInfo;

	public ClientYourInfoMessage(ClientInfo ci) {
		clientInfo = ci;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}
}
