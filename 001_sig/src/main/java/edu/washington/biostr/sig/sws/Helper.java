package edu.washington.biostr.sig.sws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Helper {
  /**
   * Copies every byte of the stream to the output; the caller closes both.
   */
  public static void streamFile(InputStream in, OutputStream out) throws IOException {
    byte [] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }
}
