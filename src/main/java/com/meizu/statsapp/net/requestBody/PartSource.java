package com.meizu.statsapp.net.requestBody;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source for a part of a multi-part post request.
 */
public interface PartSource {

    /**
     * Gets the number of bytes contained in this source.
     */
    public long getLength();

    /**
     * Gets the name of the file this source represents.
     * @return the fileName used for posting a FilePart
     */
    public String getFileName();

    /**
     * Creates a new InputStream for reading this source.
     * @return A new InputStream.
     * @throws IOException If an error occurs while creating the input stream.
     */
    public InputStream createInputStream() throws IOException;
}
