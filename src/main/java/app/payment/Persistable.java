/*
 * Contract for objects that save themselves to, and restore themselves from, binary data streams.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {

    void readFrom(DataInputStream dataInputStream) throws IOException;
    
    void writeTo(DataOutputStream dataOutputStream) throws IOException;
}
