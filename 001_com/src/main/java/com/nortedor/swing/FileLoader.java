package com.nortedor.swing;

import java.io.IOException;
import java.io.InputStream;

/**
 * The stream is given by the caller. Read or format failures are thrown as IOException.
 */
public interface FileLoader {
  /** restore its states from a persistent saved state */
  void load(InputStream stream) throws IOException;
}
