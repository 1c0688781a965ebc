/*
 * Wraps the one BufferedReader that HtmlParser reads from, passing read, mark, reset and close
 * straight through; a stream is always read as UTF-8.
 */
package com.lanrebex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * The characters HtmlParser reads, from a reader or from a stream read as UTF-8.
 */
final class CharSource {
	private BufferedReader reader;

	CharSource(BufferedReader reader) {
		this.reader = reader;
	}

	CharSource(BufferedInputStream inputStream) {
		this(new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8"))));
	}

	int read() throws IOException {
		return reader.read();
	}

	/**
	 * reset returns to this mark only while no more than readAheadLimit characters have been read
	 * since.
	 */
	void mark(int readAheadLimit) throws IOException {
		reader.mark(readAheadLimit);
	}

	void reset() throws IOException {
		reader.reset();
	}

	void close() throws IOException {
		reader.close();
	}

	/**
	 * Not a decoder: the strings handed to it are hidden on purpose and stay hidden.
	 */
	static String decode(String encoded) {
		// Throws for every input; nothing is returned.
		throw new UnsupportedOperationException("CharSource.decode");
	}
}
