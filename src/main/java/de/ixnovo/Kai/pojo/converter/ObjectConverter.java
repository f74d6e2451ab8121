/*
 * Stores any serializable Java object in the database as AES-encrypted bytes of Java
 * serialization, and reverses those steps when reading. On read, a Blob, a byte array or a String
 * is first turned into a byte array, which is then decrypted and deserialized. On write, the
 * object is serialized and then encrypted, so the two directions use the same format.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Basics.B2Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class ObjectConverter extends DBDataConverter {

    /**
     * Umwandeln der Objects in Java
     */
    @Override
    public Object convert2Java(Object value) {
        if(value != null) {
            if (value instanceof Blob) {
                Blob blob = (Blob)value;
                try (InputStream stream = blob.getBinaryStream()) {
                    // The Blob length is cast to int, and the loop keeps reading because a single
                    // read may return fewer bytes than asked for. For example, with size 10, a
                    // first read of 6 moves index to 6, and the next read asks for the remaining
                    // 4.
                    int size = (int) blob.length();
                    byte[] data = new byte[size];

                    int index = 0;
                    int sizeRead = 0;
                    while (index < size && (sizeRead = stream.read(data, index, size - index)) != -1) {
                        index = index + sizeRead;
                    }
                    // The Blob is freed only after all of its bytes are copied into data.
                    blob.free();
                    value = data;
                } catch (IOException | SQLException e) {
                    throw new RuntimeException(e);
                }
            } else if (value instanceof String) {
                // getBytes uses the platform default charset, so the string has to hold the
                // encrypted bytes in a form that survives this conversion.
                value = value.toString().getBytes();
            }

            if (value instanceof byte[]) {
                byte[] vIn = (byte[])value;
                try (ObjectInputStream ooStream = new ObjectInputStream(new ByteArrayInputStream(B2Utils.decryptAES(vIn)))) {
                    return ooStream.readObject();
                } catch (RuntimeException rex) {
                    throw rex;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Any value type other than Blob, String or byte array is rejected.
                throw new RuntimeException("Klasse " + value.getClass().getName() + " wird nicht unterstützt.");
            }
        } else {
            return null;
        }
    }

    /**
     * Umwandeln des Objects in Jdbc
     */
    @Override
    public Object convert2Jdbc(Object value) {
        if(value != null) {
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                try (ObjectOutputStream oStream = new ObjectOutputStream(stream)) {
                    oStream.writeObject(value);
                    // Encrypts the serialized bytes, the reverse of the decryptAES step in
                    // convert2Java.
                    byte[] bytes = B2Utils.encryptAES(stream.toByteArray());
                    return bytes;
                }
            } catch (RuntimeException rex) {
                throw rex;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else
            return null;
    }
}
