package com.lanrebex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * IOUtil is an API for doing simple IO operations such as reading and writing 
 * text files, serializible objects and streams.
 *
 */
public class IOUtil {
	/**
	 * Deletes file without throwing an exception if the file didn't or couldn't be deleted.
	 * @param file
	 * @return true if the file was deleted and false if it was not.
	 */
	public static boolean delete(File file) {
		return file.delete();
	}

	/**
	 * Overwrites data to file with utf-8 encoding. On failure throws an IOException.
	 */
	public static void write(File file, String data) throws IOException {
		write(file, data, "UTF-8");
	}

	/**
	 * Overwrites data to file. On failure throws an IOException.
	 */
	public static void write(File file, String data, String charset) throws IOException {
		// An unknown charset name throws an unchecked exception before the file is opened, so the
		// file is left untouched.
		Charset cs = Charset.forName(charset);
		FileOutputStream os = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(os, cs);
		PrintWriter pw = new PrintWriter(osw);
		// println adds the platform line separator after the data, unlike append, which writes the
		// data as is.
		pw.println(data);
		// Closing the PrintWriter flushes the buffered text to the file. PrintWriter keeps its
		// errors, so they are asked for.
		pw.close();
		osw.close();
		os.close();
		if (pw.checkError()) throw new IOException("IOUtil.write; failed to write file; file: " + file);
	}

	/**
	 * Appends data to file with utf-8 encoding. On failure throws an IOException.
	 */
	public static void append(File file, String data) throws IOException {
		append(file, data, "UTF-8");
	}

	/**
	 * Appends data to file. On failure throws an IOException.
	 */
	public static void append(File file, String data, String charset) throws IOException {
		Charset cs = Charset.forName(charset);
		// true opens the file in append mode; a missing file is created.
		FileOutputStream os = new FileOutputStream(file, true);
		OutputStreamWriter osw = new OutputStreamWriter(os, cs);
		PrintWriter pw = new PrintWriter(osw);
		pw.print(data);
		pw.close();
		osw.close();
		os.close();
		if (pw.checkError()) throw new IOException("IOUtil.append; failed to write file; file: " + file);
	}

	/**
	 * Reads data from file and assumes utf-8 charset. On failure throws an IOException.
	 */
	public static String read(File file) throws IOException {
		return readString(file, Charset.forName("UTF-8"));
	}

	/**
	 * Reads data from file. On failure throws an IOException.
	 */
	public static String read(File file, String charset) throws IOException {
		return readString(file, Charset.forName(charset));
	}

	// read the whole file as text in the given charset
	private static String readString(File file, Charset charset) throws IOException {
		String contents;
		
		FileInputStream is = new FileInputStream(file);
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, charset));
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[8192];
			int read;
			while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
				builder.append(buffer, 0, read);
			}
			contents = builder.toString();
		} finally {
			is.close();
		}
		return contents;
	}

	/**
	 * Writes serializible object to file. Object must implement Serializible interface to be 
	 * serializible. On failure throws an IOException.
	 */
	public static void writeObj(File file, Object object) throws IOException {
		ObjectOutputStream os;
		// FileOutputStream truncates an existing file before the object is written.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.close();
		} finally {
			fos.close();
		}
	}

	/**
	 * Reads serializible object from file. The file must contain a serializible object that 
	 * implements Serializible. On failure throws an IOException.
	 */
	public static Object readObj(File file) throws IOException, ClassNotFoundException {
		FileInputStream fis = new FileInputStream(file);
		try {
			ObjectInputStream oIn = new ObjectInputStream(fis);
			// The caller must cast the result; ClassNotFoundException comes when the stored class
			// is not on the classpath.
			Object object = oIn.readObject();
			oIn.close();
			return object;
		} finally {
			fis.close();
		}
	}
	
	/**
	 * Copies until end of stream and returns the number of bytes copied; neither stream is closed,
	 * and an IOException from either stream is rethrown unchecked.
	 */
	public static long copy(InputStream input, OutputStream output) {
		byte[] buffer = new byte[8192];
		// A long, so counts past 2 GB do not overflow.
		long count = 0L;
		
		int read = 0;
		try {
			while ((-1 != (read = input.read(buffer)))) {
				output.write(buffer, 0, read);
				count += read;
			}
		} catch (IOException ioe) {
			throw new RuntimeException("IOUtil.copy; error reading stream; ioe: ", ioe);
		}
		return count;
	}

	// read the whole stream as utf-8 text and close it
	public static String toString(InputStream input) throws IOException {
		char[] buffer = new char[1024];
		StringBuilder out = new StringBuilder();
		// Every Java runtime must support UTF-8, so the empty catch is not expected to run.
		try {
			// read stream
			Reader in = new InputStreamReader(input, "UTF-8");
			// Both streams are closed even if reading throws, so the caller's stream is always
			// consumed and closed.
			try {
				for (;;) {
					int read = in.read(buffer, 0, buffer.length);
					if (read < 0) break; // eof
					out.append(buffer, 0, read);
				}
			} finally {
				// close stream
				in.close();
				input.close();
			}
		} catch (UnsupportedEncodingException e) {
		}
		return out.toString();
	}
	
	/**
	 * Only the frames, one per line; the message and the cause are not included.
	 */
	public static String stackTraceToString(final Throwable throwable) {
		StringBuilder builder = new StringBuilder();
		for (StackTraceElement element : throwable.getStackTrace()) {
			builder.append(element.toString());
			builder.append("\n");
		}
		return builder.toString();
	}
}
