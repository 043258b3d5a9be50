/*
 * Decodes the letter text written by TextOutputStream back into bytes: each byte arrives as two
 * letters 'a' to 'p', low nibble first, and a '*' followed by eight letters carries the CRC32 of
 * the bytes decoded since the previous checkpoint. read() pulls pairs through readByte(), which
 * skips noise via next() and checks each checkpoint with readCRC(); lineCRC is the running
 * checksum they share. The bulk read and skip go through read(), so checksums stay in step.
 */
package com.belsalin.home;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.CRC32;

public class TextInputStream extends FilterInputStream {
	private CRC32 lineCRC = new CRC32();
	
	public TextInputStream(InputStream in) {
		super(in);
	}
	
	/**
	 * Accepts '*', end of stream (-1) and the sixteen letters 'a' to 'p'; spaces, newlines,
	 * capitals and anything else count as noise.
	 */
	private boolean isValid(int c) {
		return c=='*'||c==-1?true:(c>='a'&&c<'a'+16);
	}
	
	private int next() throws IOException {
		int c =0;
		while(!isValid(c=in.read())) {
		}
		return c;
	}
	
	private void readCRC() throws IOException {
		int b1 = readByte();
		int b2 = readByte();
		int b3 = readByte();
		int b4 = readByte();
		// Checkpoint bytes are little-endian, b1 being the lowest byte of the CRC32.
		long value = ((long)b1) | (((long)b2)<<8) | (((long)b3)<<16) | (((long)b4<<24));
		long crc = lineCRC.getValue();
		if(value!=crc)
			throw new IOException("CRC mismatched");
		// Reset only after a match; the checkpoint's own bytes come through readByte, not read(),
		// so they never enter the checksum.
		lineCRC.reset();
	}
	
	private int readByte() throws IOException {
		int v1,v2;
		v1 = next();
		// Consecutive checkpoints are all checked before the next data pair is taken.
		while(v1=='*') {
			readCRC();
			v1 = next();
			if(v1==-1)
				return -1;
		}
		v2 = next();
		if(v2==-1)
			return -1;
		if(v1=='*'||v2=='*')
			throw new IOException("Invalid CRC escape location");
		v1-='a';
		v2-='a';
		if(v1<0||v1>0xf||v2<0||v2>0xf)
			throw new IOException("Invalid character");
		// Low nibble first: the letters 'k','d' give 10|(3<<4) = 0x3A.
		return (v1|(v2<<4));
	}
	
	@Override
	public int read() throws IOException {
		int b = readByte();
		lineCRC.update(b);
		return b;
	}
	
	@Override
	public void close() throws IOException {
		// Nine characters hold the closing '*' plus eight letters, so readByte checks the final
		// checkpoint on its way to end of stream.
		if(in.available()>=9) {
			readByte();
		}
		super.close();
	}

	public static void main(String[] args) throws Exception {
		{
			String text = "#11223344";
			ByteArrayInputStream tti = new ByteArrayInputStream(text.getBytes());
			TextInputStream tt = new TextInputStream(tti);
			while(tt.read()!=-1) {
			}
			tt.read();
			tt.read();
			System.out.println("Done");
		}
		{
			// Round trip: seeded random bytes are written with random spaces and capital letters
			// pushed straight into bos between them, which next() must skip.
			int[] bytes = new int[10000];
			Random r = new Random(11);
			for(int i=0;i<bytes.length;i++) {
				bytes[i]=r.nextInt(256);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			TextOutputStream tos = new TextOutputStream(bos);
			for(int i=0;i<bytes.length;i++) {
				tos.write(bytes[i]);
				if(r.nextInt(2)==0)
					bos.write(' ');
				if(r.nextInt(2)==0) {
					int count = r.nextInt(10)+1;
					for(int x=0;x<count;x++) {
						bos.write((r.nextInt(26))+'A');
					}
				}
			}
			tos.close();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			TextInputStream tis = new TextInputStream(bis);
			for(int i=0;i<bytes.length;i++) {
				int c=tis.read();
				if(c!=bytes[i]) {
					throw new IOException("Incorrect byte");
				}
			}
			tis.close();
		}
	}

	@Override
	public int available() throws IOException {
		// Two letters per byte; noise and checkpoint characters make this only an estimate.
		return in.available()/2;
	}

	@Override
	public synchronized void mark(int readlimit) {
		throw new UnsupportedOperationException("mark not supported");
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		// Stops at the first -1 and returns how many bytes were filled, or -1 if none were.
		for(int i=0;i<count;i++) {
			int c = read();
			if(c==-1) {
				count=i==0?-1:i;
				break;
			}
			buffer[offset+i]=(byte)c;
		}
		return count;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer,0,buffer.length);
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new UnsupportedOperationException("mark not supported");
	}

	@Override
	public long skip(long count) throws IOException {
		long actual=0;
		// Skips by decoding, so checkpoints are still verified.
		while(count-->0 && read() != -1)
			actual++;
		return actual;
	}
}
