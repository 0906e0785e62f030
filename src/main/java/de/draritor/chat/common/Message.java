package de.draritor.chat.common;

import java.io.Serializable;

/**
 * Basisklasse fuer Nachrichten des Chat-Protokolls, die wir vom Client/Server
 * erwarten.
 */
public abstract class Message implements Serializable {

	/**
	 * Konstruktor
	 */
	public Message() {

	}

}
