package de.draritor.chat.common;

import java.awt.Color;
import java.io.Serializable;

/**
 * Name und Farbe eines Clients, wie der Server sie vergibt.
 */
public class ClientInfo implements Serializable {
	/**
	 * Sent inside messages by Java serialization, so every field must stay Serializable.
	 */
	private String name;
	private Color color;

	public ClientInfo(String name, Color color) {
		this.name = name;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public Color getColor() {
		return color;
	}
}
