/*
 * Recognizes values that can be sent as binary data (InputStream, byte[], Byte[] or File) and
 * writes any of them to an OutputStream.
 */
package com.belvenix.datasource;

import com.belvenix.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class ISCBinaryValue {
    
    public static boolean isBinary(Object obj) {
        return obj instanceof InputStream || obj instanceof Byte[] || obj instanceof byte[] || obj instanceof File;
    }

    public static void copyToOutputStream(Object source, OutputStream os) throws IOException, SQLException {
        if (source instanceof InputStream) {
            IOUtil.copyStreams((InputStream)source, os);
        } else if (source instanceof Byte[]) {
            // Boxed Byte[] elements are unboxed into a primitive array so the whole value goes out
            // in one write call; a null element throws NullPointerException.
            byte[] work = new byte[((Byte[])source).length];
            for (int i = 0; i < work.length; i++) {
                work[i] = ((Byte[])source)[i].byteValue();
            }
            os.write(work);
        } else if (source instanceof byte[]) {
            os.write((byte[])source);
        } else if (source instanceof File) {
            FileInputStream fis = new FileInputStream((File)source);
            IOUtil.copyStreams(fis, os);
        } else {
            // Any type that isBinary would not accept ends up here.
            throw new IOException("Unexpected object type "+source.getClass().getName()+
                                  " encountered when processing binary data.  The only supported types are "+
                                  " byte[], Byte[] and InputStream");
        }        
    }
}
