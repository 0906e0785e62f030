/*
 * Eager singleton that reads a token once, at class initialisation, from a classpath resource
 * decoded as ISO-8859-1, and hands the same string to every getToken call.
 */
package de.draritor.chat.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public final class ModeratorToken {

	private static final String TOKEN_FILENAME = "modtoken.scr";

	private static final int MAX_TOKEN_LENGTH = 1023;
	private static final ModeratorToken instance = new ModeratorToken();
	private String token;

	public static ModeratorToken getInstance() {
		return instance;
	}

	private ModeratorToken() {
		token = readToken();
	}

	/**
	 * Try to find and read the token in the jar archive. Only the first line
	 * is used; returns null if the token is missing, too long or unreadable.
	 */
	private static String readToken() {
		final InputStream tokenStream = ModeratorToken.class
				.getResourceAsStream("/" + TOKEN_FILENAME);
		if (tokenStream == null) {
			return null;
		}
		Reader tokenReader;
		try {
			tokenReader = new BufferedReader(new InputStreamReader(tokenStream,
					"ISO-8859-1"));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
			// Every Java platform must support ISO-8859-1, so this path is treated as impossible.
			throw new Error("broken implementation: ISO-8859-1 support is "
					+ "guaranteed", e);
		}
		// The buffer has one slot beyond the limit: a single read that fills all 1024 chars marks
		// the token as too long.
		final char[] buffer = new char[MAX_TOKEN_LENGTH + 1];
		int read;
		try {
			read = tokenReader.read(buffer);
			if (read == buffer.length || read == -1) {
				return null;
			}
			int pos = 0;
			// Scanning stops at the first newline, or at the end of what was read; a carriage
			// return before the newline stays in the token.
			while (pos < read && buffer[pos] != '\n') {
				pos++;
			}
			final String tokenText = new String(buffer, 0, pos);
			return tokenText;
		} catch (final IOException e) {
			return null;
		}
	}

	public String getToken() {
		return token;
	}
}
