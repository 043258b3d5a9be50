/*
 * Runs two self-check main methods with System.err redirected into a buffer and expects nothing
 * written to it. Then it drives InputStreamSplitter through mark and reset to check that the copy
 * gets each source byte exactly once.
 */
package com.belsalin.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belsalin.home.test.TestSplitStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The app's own self-checks, run as plain java runs them. */
public class SelfCheckTest {

	@Test
	public void textStreamAndSplitStreamSelfChecksFinishWithoutError() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors));
		try {
			TextInputStream.main(new String[0]);
			TestSplitStream.main(new String[0]);
		} finally {
			// Restored in finally so that a failing check does not leave later tests writing into
			// the buffer.
			System.setErr(err);
		}
		assertEquals("", errors.toString());
	}

	@Test
	public void splitStreamCopiesEachByteOnceAcrossResetsAndEndsWithMinusOne() throws Exception {
		byte[] bytes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		InputStreamSplitter splitter = new InputStreamSplitter(new ByteArrayInputStream(bytes), copy);
		byte[] b = new byte[10];
		splitter.mark(10);
		assertEquals(4, splitter.read(b, 0, 4));
		splitter.reset();
		// After reset the first 4 bytes are replayed; reading 6 must copy only the 2 new ones, and
		// the final copy still equals the 10 source bytes.
		assertEquals(6, splitter.read(b, 0, 6));
		splitter.reset();
		assertEquals(10, splitter.read(b));
		assertEquals(-1, splitter.read(b));
		assertEquals(-1, splitter.read(b, 0, 10));
		assertArrayEquals(bytes, copy.toByteArray());
	}
}
