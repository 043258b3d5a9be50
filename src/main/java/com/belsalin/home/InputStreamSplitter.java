/*
 * An input stream that copies every byte it reads to an output stream, writing each byte once even
 * when mark and reset make it re-read. `pos` counts bytes already copied. After `reset`, `markPos`
 * walks forward through the replayed bytes, and copying resumes only for bytes past `pos`. Skipped
 * bytes reach the output as zero bytes.
 */
package com.belsalin.home;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamSplitter extends InputStream {
  private final InputStream in;
  private final OutputStream out;
  /**
   * `mark` holds `pos` at the last `mark` call. `markPos` is the stream position of the next byte
   * during replay.
   */
  private long mark = -1;
  private long pos = 0;
  private long markPos = -1;
  private boolean reset = false;

  public InputStreamSplitter(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  public int read() throws IOException {
    int c = in.read();
    // Example: mark at 10, read to 15, then reset; the next five reads return without writing, and
    // the sixth is copied.
    if (reset) {
      if (markPos < pos) {
        ++markPos;
        return c;
      }
      reset = false;
    }
    if (c != -1)
      out.write(c);
    ++pos;
    return c;
  }

  public int available() throws IOException {
    return in.available();
  }

  public void close() throws IOException {
    in.close();
    out.close();
  }

  public void mark(int readlimit) {
    in.mark(readlimit);
    mark = pos;
  }

  public boolean markSupported() {
    return in.markSupported();
  }

  public synchronized void reset() throws IOException {
    in.reset();
    reset = true;
    markPos = mark;
  }

  public int read(byte[] b) throws IOException {
    int n = in.read(b);
    if (n == -1)
      return n;
    if (reset) {
      // Counts only the tail of this chunk that lies past what was already copied. Example: `pos`
      // 15, `markPos` 10, 8 bytes read gives 3, so the last 3 bytes are written and `pos` becomes
      // 18.
      int bufReplay = (int) (n - (pos - markPos));
      if (bufReplay > 0) {
        out.write(b,n - bufReplay,bufReplay);
        pos += bufReplay;
        reset = false;
      }
      markPos+=n;
    } else {
      out.write(b,0,n);
      pos+=n;
    }
    return n;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b,off,len);
    if (n == -1)
      return n;
    if (reset) {
      int bufReplay = (int) (n - (pos - markPos));
      if (bufReplay > 0) {
        out.write(b,n - bufReplay + off,bufReplay);
        pos += bufReplay;
        reset = false;
      }
      markPos+=n;
    } else {
      out.write(b,off,n);
      pos+=n;
    }
    return n;
  }

  public long skip(long n) throws IOException {
    long nSkipped = in.skip(n);
    if (reset) {
      // Only the newly skipped part gets zero bytes, so the output length keeps matching `pos`.
      int bufReplay = (int) (nSkipped - (pos - markPos));
      if (bufReplay > 0) {
        for (int i=bufReplay; i-->0; ) {
          out.write(0);
        }
        pos += bufReplay;
        reset = false;
      }
      markPos+=nSkipped;
    } else {
      for (long i=nSkipped; i-->0; ) {
        out.write(0);
      }
      pos+=nSkipped;
    }
    return nSkipped;
  }

}
