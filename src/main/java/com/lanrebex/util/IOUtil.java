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

public class IOUtil {

	/*
	 * primarily used for error reporting
	 */
	public static void report(String msg) {
		// Only prints to standard error. It never throws and never stops the caller.
		String ret = "AN UNEXPECTED ERROR HAS OCCURED IN LANREBEX:\n"+msg+"\n"+
		"To report this error, please visit https://support.example/forum";
		System.err.println(ret);
	}
	
	/*
	 * deletes a file, return true if successful
	 */
	public static boolean delete(File f){
		return f.delete();
	}
	
	/*
	 * overwrite file with given text - uses UTF-8 charset
	 */
	public static void write(File f, String s) throws IOException{
		IOUtil.write(f, s, "UTF-8");
	}
	
	/*
	 * write file with given text - overwrites content of file
	 */
	
	public static void write(File f, String s, String charset) throws IOException{
		// An unknown charset name throws here, before the file is opened, so the existing file is
		// left untruncated.
		Charset cs = Charset.forName(charset);
		FileOutputStream fos = new FileOutputStream(f);
		OutputStreamWriter osw = new OutputStreamWriter(fos, cs);
		PrintWriter pw = new PrintWriter(osw);
		// println adds a line separator after s. The append methods use print and add none.
		pw.println(s);
		// Closing the PrintWriter closes the whole chain. The two closes that follow act on
		// streams that are already closed. PrintWriter keeps its errors, so they are asked for.
		pw.close();
		osw.close();
		fos.close();
		if (pw.checkError())
			throw new IOException("IOUtil.write; failed to write file; file: " + f);
	}
	
	/*
	 * append text to file - uses UTF-8 charset
	 */
	public static void append(File f, String s) throws IOException{
		IOUtil.append(f, s, "UTF-8");
	}
	
	/*
	 * append file with given text - adds to end of file contents
	 */
	
	public static void append(File f, String s, String charset) throws IOException{
		Charset cs = Charset.forName(charset);
		FileOutputStream fos = new FileOutputStream(f, true);
		OutputStreamWriter osw = new OutputStreamWriter(fos, cs);
		PrintWriter pw = new PrintWriter(osw);
		pw.print(s);
		pw.close();
		osw.close();
		fos.close();
		if (pw.checkError())
			throw new IOException("IOUtil.append; failed to write file; file: " + f);
	}
	
	/*
	 * reads file assuming utf-8 encoding.
	 * IOUtil.read(File)
	 */
	public static String read(File f) throws IOException{
		return IOUtil.readText(f, Charset.forName("UTF-8"));
	}
	
	/*
	 * reads file using the charset supplied.
	 * ex:
	 * IOUtil.read(File, "UTF-8"), IOUtil.read(File, "Cp1252")
	 */
	public static String read(File f, String charsetName) throws IOException{
		return IOUtil.readText(f, Charset.forName(charsetName));
	}
	
	private static String readText(File file, Charset charset) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		
		try {
			Reader r = new BufferedReader(new InputStreamReader(fis, charset));
			StringBuilder stringBuilder = new StringBuilder();
			int count;
			char[] chars = new char[8*1024];
			// Read in 8K chunks until end of stream.
			while((count = r.read(chars, 0, chars.length)) > 0) {
				stringBuilder.append(chars, 0, count);
			}
			return stringBuilder.toString();
		}
		finally {
			// Closing the underlying file stream releases the file even if decoding throws.
			fis.close();
		}
	}
	
	/*
	 * writes a serialized object support by the class being written
	 */
	
	public static void writeObj(File f, Object o) throws IOException{
		FileOutputStream fos = new FileOutputStream(f);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(o);
			oos.close();
		}
		finally {
			fos.close();
		}
	}
	
	/*
	 * reads an already serialized object
	 */
	
	public static Object readObj(File f) throws IOException, ClassNotFoundException{
		FileInputStream fis = new FileInputStream(f);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object o = ois.readObject();
			ois.close();
			return o;
		}
		finally {
			fis.close();
		}
	}
	
	
	/**
	 * Copies until end of stream and returns the byte count. Neither stream is closed.
	 * IOExceptions come out unchecked.
	 */
	public static long copy(InputStream inputStream, OutputStream outputStream) {
		try {
			long bytes = 0L;
			byte[] buffer = new byte[8*1024];
			int read;
			while(-1 != (read = inputStream.read(buffer))){
				outputStream.write(buffer, 0, read);
				bytes += read;
			}
			
			return bytes;
		} catch(IOException e) {
			throw new RuntimeException("IOUtil.copy; error reading stream; ioe: ", e);
		}
	}
	
	
	public static String toString(InputStream is) throws IOException{
		final char[] buffer = new char[1024];
	       StringBuilder out = new StringBuilder();
	       try{
	    	   // Input is always decoded as UTF-8. Both the reader and the given stream are closed
	    	   // afterwards.
	    	   final Reader in = new InputStreamReader(is, "UTF-8");
	    	   try {
	    		   for (;;) {
	    			   int read = in.read(buffer, 0, buffer.length);
	    			   if (read < 0)
	    				   break;
	    			   out.append(buffer, 0, read);
	    		   }
	    	   }
	    	   finally {
	    		   in.close();
	    		   is.close();
	    	   }
	    	   
	       }catch(UnsupportedEncodingException e){}
	    	   
	       return out.toString();
	}
	
	/**
	 * Lists only the stack frames, one per line with a trailing newline. The message and any cause
	 * are left out.
	 */
	public static String stackTraceToString(Throwable t){
		StringBuilder sb = new StringBuilder();
		for(StackTraceElement s : t.getStackTrace()){
			sb.append(s.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
