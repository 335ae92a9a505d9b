/*
 * Turns the map from hG into a Base64 string of its Java-serialized form through toString, and aw
 * reads such a string back into a HashMap. Subclasses supply the map and decide how av uses a
 * string. Both directions use the default Base64 flags, so the output of toString is the input
 * that aw expects.
 */
package com.google.android.gms.b;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public abstract class j<K, V> {
    private static final String TAG = j.class.getSimpleName();
    // Reads a map back from its Base64 form; null when empty or unreadable.
    protected static <K, V> HashMap<K, V> aw(String serialized) {
        try {
            if (!TextUtils.isEmpty(serialized)) {
                byte[] data = Base64.decode(serialized.getBytes(), 0);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);
                @SuppressWarnings("unchecked")
                HashMap<K, V> map = (HashMap) ois.readObject();
                return map;
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e2) {
        }
        return null;
    }

    protected abstract void av(String serialized);

    protected abstract HashMap<K, V> hG();

    @Override
    public String toString() {
        String serialized = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(hG());
            // Closing flushes the buffered stream data, so toByteArray sees the whole object.
            oos.close();
            serialized = Base64.encodeToString(baos.toByteArray(), 0);
        } catch (IOException e) {
        }
        // Stays null if serialization fails, for example when the map holds a value that is not
        // Serializable.
        return serialized;
    }
}
