/*
 * Contract for objects that write their saved state to an output stream.
 */
package com.nortedor.swing;

import java.io.IOException;
import java.io.OutputStream;

public interface FileSaver {
  void save(OutputStream stream) throws IOException;
}
