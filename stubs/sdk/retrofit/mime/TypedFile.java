// Stand-in for the patched Retrofit 1 the app was built against: the Retrofit 1.9.0 source
// (Apache License 2.0) of this class with the members the app's code calls added: TypedFile(File).
/*
 * Copyright (C) 2010 Square, Inc.
 *
 * Licensed under the Apache License, Version 2.0 (the "License");
 * you may not use this file except in compliance with the License.
 * You may obtain a copy of the License at
 *
 *      http://www.apache.org/licenses/LICENSE-2.0
 *
 * Unless required by applicable law or agreed to in writing, software
 * distributed under the License is distributed on an "AS IS" BASIS,
 * WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.
 * See the License for the specific language governing permissions and
 * limitations under the License.
 */
package retrofit.mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and its mime type.
 *
 * @author Bob Lee (bob@squareup.com)
 */
public class TypedFile implements TypedInput, TypedOutput {
  private static final int BUFFER_SIZE = 4096;

  private final String mimeType;
  private final File file;

  /**
   * Constructs a new typed file.
   *
   * @throws NullPointerException if file or mimeType is null
   */
  /**
   * A file whose MIME type is guessed from its name (application/octet-stream when unknown).
   */
  public TypedFile(File file) {
    // Retrofit's TypedFile has no single-argument constructor and always takes the MIME type from
    // the caller; this one derives it from the file name through
    // URLConnection.guessContentTypeFromName.
    this(guessMimeType(file), file);
  }

  private static String guessMimeType(File file) {
    String mimeType = java.net.URLConnection.guessContentTypeFromName(file.getName());
    return mimeType == null ? "application/octet-stream" : mimeType;
  }

  public TypedFile(String mimeType, File file) {
    if (mimeType == null) {
      throw new NullPointerException("mimeType");
    }
    if (file == null) {
      throw new NullPointerException("file");
    }
    this.mimeType = mimeType;
    this.file = file;
  }

  /** Returns the file. */
  public File file() {
    return file;
  }

  @Override public String mimeType() {
    return mimeType;
  }

  @Override public long length() {
    return file.length();
  }

  @Override public String fileName() {
    return file.getName();
  }

  @Override public InputStream in() throws IOException {
    return new FileInputStream(file);
  }

  @Override public void writeTo(OutputStream out) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    FileInputStream in = new FileInputStream(file);
    try {
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } finally {
      in.close();
    }
  }

  /**
   * Atomically moves the contents of this file to a new location.
   *
   * @param destination file
   * @throws java.io.IOException if the move fails
   */
  public void moveTo(TypedFile destination) throws IOException {
    if (!mimeType().equals(destination.mimeType())) {
      throw new IOException("Type mismatch.");
    }
    if (!file.renameTo(destination.file())) {
      throw new IOException("Rename failed!");
    }
  }

  @Override public String toString() {
    return file.getAbsolutePath() + " (" + mimeType() + ")";
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof TypedFile) {
      TypedFile rhs = (TypedFile) o;
      return file.equals(rhs.file);
    }
    return false;
  }

  @Override public int hashCode() {
    return file.hashCode();
  }
}
