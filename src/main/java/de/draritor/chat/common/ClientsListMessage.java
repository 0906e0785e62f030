/*
 * Control message that holds a set of ClientInfo; it keeps the caller's set reference rather than
 * a copy.
 */
package de.draritor.chat.common;

import java.util.Set;

public class ClientsListMessage extends ControlMessage {
	private Set<ClientInfo> clients;

	public ClientsListMessage(final Set<ClientInfo> clients) {
		this.clients = clients;
	}

	public Set<ClientInfo> getClients() {
		return clients;
	}

}
