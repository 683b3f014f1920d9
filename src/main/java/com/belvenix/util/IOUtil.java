package com.belvenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class IOUtil {

    /** Copies the reader to the writer, then closes both. */
    public static void copyCharacterStreams(Reader in, Writer out) throws IOException {
        try {
            char[] buf = new char[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.flush();
        } finally {
            // The nested finally closes the writer even when closing the reader throws.
            try { in.close(); } finally { out.close(); }
        }
    }

    /** Copies the input stream to the output stream and closes the input; the output stays open. */
    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.flush();
        } finally {
            // Only the input is closed; the caller owns the output and may keep writing to it.
            in.close();
        }
    }
}
