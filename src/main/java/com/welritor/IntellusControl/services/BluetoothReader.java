/*
 * Reads one message from a stream into the buffer inherited from TimeoutReader, stopping once the
 * bytes received so far end with the given end tag or, when that tag differs from "</Req>", with
 * "</Req>". A failure is not thrown out of run but stored in the inherited exception field, so the
 * outcome is read from that field and from buffer and bytesRead.
 */
package com.welritor.IntellusControl.services;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BluetoothReader extends TimeoutReader {
    private static final String defaultEndTagString = "</Req>";
    private final byte [] endTag;
    private boolean doFallback = true;
    private static final byte [] defaultEndTag = defaultEndTagString.getBytes();

    public BluetoothReader (InputStream stream, String endTag) {
        super(stream);
        // When the caller's tag already is the default, a second check would repeat the first, so
        // fallback is turned off. endTag must not be null: equals would give false and getBytes
        // would then throw.
        doFallback = !defaultEndTagString.equals(endTag);
        Log.i("BluetoothReader", "End tag: " + endTag + " fallback " + doFallback);
        this.endTag = endTag.getBytes();
    }

    @Override
    public void run() {
        try {
            boolean done = false;
            int readSize;

            while (!done) {
                // Free space left in the buffer; at zero the read fails instead of looping on
                // zero-byte reads.
                readSize = buffer.length - bytesRead;
                if (readSize == 0) {
                    throw new IOException("Buffer full before end tag");
                }

                // Read all available bytes
                int count = stream.read(buffer, bytesRead, readSize);
                if (count < 0) {
                    throw new IOException("Stream closed before end tag");
                }
                bytesRead += count;
                // Only the tail is compared, and only once more bytes than the tag's length are
                // held; with "</Req>" (6 bytes) and 20 bytes read, buffer[14..19] is compared. A
                // tag followed by further bytes in the same read does not end the loop.
                if (bytesRead > endTag.length) {
                    // See if the tail is an end tag
                    int start = bytesRead - endTag.length;
                    done = true;
                    for (int idx = 0; idx < endTag.length; ++ idx) {
                        if (buffer[start + idx] != endTag[idx]) {
                            done = false;
                            break;
                        }
                    }
                    // Try the default end tag
                    if (doFallback == true && done == false && bytesRead > defaultEndTag.length) {
                        done = true;
                        start = bytesRead - defaultEndTag.length;
                        for (int idx = 0; idx < defaultEndTag.length; ++idx) {
                            if (buffer[start + idx] != defaultEndTag[idx]) {
                                done = false;
                                break;
                            }
                        }
                    }
                }
            }
        Log.i("BluetoothReader", "Final message recieved: " + new String(buffer,0, bytesRead ));

        }
        catch (IOException e) {
            Log.e("BluetoothReader", "readingError: " + e.getMessage());
            exception = e;
        }
    }
}
