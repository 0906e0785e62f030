package de.draritor.chat.common;

/**
 * Nachricht mit Inhalt, die im Client geanzeigt wird.
 */
public class DataMessage extends Message {
	/**
	 * Der Nachrichtentext
	 */
	protected String text;
	private boolean textbaustein;
	
	/**
	 * Konstruktor
	 * 
	 * @param text
	 *            Der Inhalt der Nachricht
	 */
	public DataMessage(String text, boolean textbaustein) {
		// Text must not be null; leading and trailing whitespace is dropped on construction.
		this.text = text.trim();
		this.textbaustein=textbaustein;
	}

	public String toString() {
		return "[text='" + text + "']";
	}

	public String getText() {
		return text;
	}
	
	public boolean isTextbaustein(){
		return textbaustein;
	}
}
