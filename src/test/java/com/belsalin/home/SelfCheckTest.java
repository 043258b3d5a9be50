package com.belsalin.home;

import static org.junit.Assert.assertEquals;

import com.belsalin.home.test.TestSplitStream;

import org.junit.Test;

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
			System.setErr(err);
		}
		assertEquals("", errors.toString());
	}
}
