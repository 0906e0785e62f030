package de.draritor.chat.common;

import java.awt.Color;

public abstract class Constants {

	/**
	 * Der default-Port des ChatServers.
	 */
	public static final int DEFAULT_PORT = 49320;

	/**
	 * Verhindere, dass jemand aus der Klasse Constants Objekte macht. Lege
	 * stattdessen Konstanten mit 'public static final' an.
	 */
	private Constants() {
	}

	/**
	 * Text colour for messages flagged as Textbaustein.
	 */
	public static final Color TEXTBAUSTEIN_COLOR = Color.YELLOW;

}
