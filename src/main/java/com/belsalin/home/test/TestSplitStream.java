/*
 * Checks InputStreamSplitter by reading 100 bytes through it in chunks of at most 10, then
 * asserting that both the bytes read and the bytes copied to the output stream match the source.
 * main runs the check outside a test harness.
 */
package com.belsalin.home.test;

import com.belsalin.home.InputStreamSplitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class TestSplitStream extends TestBase {
    public void testSplit() throws Exception {
        byte[] bytes = new byte[100];
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i = 0; i < bytes.length; i++) {
            // The array is filled after the stream is built; ByteArrayInputStream does not copy
            // its buffer, so the stream still sees the values 0 to 99.
            bytes[i] = (byte) (i & 0xFF);
        }

        InputStreamSplitter splitter = new InputStreamSplitter(bais, baos);
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length;) {
            // Caps each read at 10 bytes and at what remains; for example, i = 95 requests min(5,
            // 10) = 5.
            int l = Math.min(100 - i, 10);
            int count = splitter.read(b, i, l);
            i += count;
        }
        splitter.close();

        byte[] s = baos.toByteArray();
        for (int j = 0; j < b.length; j++) {
            assertEquals(bytes[j], b[j]);
            // s[j] throws if the splitter copied fewer than 100 bytes to the output stream.
            assertEquals(s[j], b[j]);
        }
    }

    public static void main(String[] args) {
        try {
            new TestSplitStream().testSplit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
