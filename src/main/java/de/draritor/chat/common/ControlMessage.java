package de.draritor.chat.common;

/**
 * Basisklasse fuer Kontrollnachrichten des Chat-Protokolls, die wir vom
 * Client/Server erwarten.
 */
public class ControlMessage extends Message {

}
