package de.draritor.chat.common;

import java.awt.Color;

public class ExtendedDataMessage extends DataMessage{
	private Color color; //Farbe die mit der Nachricht uebertragen wird.
	private String name; //Name des Clients der die Nachricht gesendet hat.
	
	/**
	 * Copies text and Textbaustein flag from dm and adds the sender's colour and name.
	 */
	public ExtendedDataMessage(DataMessage dm, Color col, String n){
		super(dm.text, dm.isTextbaustein());
		this.color = col;
		name=n;
	}

	public Color getColor() {
		return color;
	}
	
	public String getName(){
		return name;
	}
}
