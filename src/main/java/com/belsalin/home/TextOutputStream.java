/*
 * Encodes bytes as text for TextInputStream: write() emits each byte as two letters 'a'+nibble,
 * low nibble first, and adds it to lineCRC. After every 16 bytes (32 letters, counted by linePos)
 * writeCRC() emits '*' and the four CRC bytes in little-endian order, resets the checksum, and a
 * newline follows; close() writes one last checkpoint so the reader can verify the tail.
 */
package com.belsalin.home;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class TextOutputStream extends FilterOutputStream {
	public static final int CRCINTERVAL = 32;
	public static final char CRC_ESCAPE = '*';

	private int linePos=0;
	private CRC32 lineCRC = new CRC32();
	
	public TextOutputStream(OutputStream out) {
		super(out);
	}
	
	private void outWrite(int c) throws IOException {
		out.write(c);
	}
	
	private void append(char c) throws IOException {
		outWrite(c);
		linePos++;
	}
	
	private void append(int digit) throws IOException {
		append((char)(digit+'a'));
	}
	
	private void appendByte(int oneByte) throws IOException {
		int lower = oneByte&0xf;
		int higher = (oneByte&0xf0)>>>4;
		append(lower);
		append(higher);
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		appendByte(oneByte);
		lineCRC.update(oneByte);
		if(linePos==CRCINTERVAL) {
			writeCRC();
			// The eight checkpoint letters also advanced linePos, so it is zeroed after writeCRC
			// rather than before.
			linePos=0;
			outWrite('\n');
		}
	}
	
	public void writeCRC() throws IOException {
		long crc = lineCRC.getValue();
		outWrite(CRC_ESCAPE);
		int b1 = (int)(crc&0xff);
		int b2 = (int)((crc>>>8)&0xff);
		int b3 = (int)((crc>>>16)&0xff);
		int b4 = (int)((crc>>>24)&0xff);
		appendByte(b1);
		appendByte(b2);
		appendByte(b3);
		appendByte(b4);
		lineCRC.reset();
	}
	
	@Override
	public void close() throws IOException {
		writeCRC();
		super.close();
	}
	
	@Override
	public void flush() throws IOException {
		super.flush();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		for(int i=0;i<count;i++) {
			write(buffer[i+offset]);
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer,0,buffer.length);
	}
	
}
