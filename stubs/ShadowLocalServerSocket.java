/*
 * Stand-in (Robolectric shadow) for android.net.LocalServerSocket, whose native bind fails under
 * Robolectric: a set of bound names, where a second bind of a name throws and close frees it.
 * Named in src/test/resources/robolectric.properties.
 */
package stubs;

import android.net.LocalServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private static final Set<String> bound = new HashSet<>();
    private String name;

    /**
     * Only records the name; unlike Android, a name bound in another process never counts as in
     * use.
     */
    @Implementation
    protected void __constructor__(String name) throws IOException {
        synchronized (bound) {
            if (!bound.add(name)) {
                throw new IOException("Address already in use: " + name);
            }
        }
        this.name = name;
    }

    @Implementation
    protected void close() throws IOException {
        synchronized (bound) {
            bound.remove(name);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (bound) {
            bound.clear();
        }
    }
}
