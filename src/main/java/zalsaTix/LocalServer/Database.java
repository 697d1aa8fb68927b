/*
 * Base for a database tied to a fixed local address: subclasses supply cube(long) and close, the
 * cube() and get() overloads default the socket id to 0, and each get call wraps this instance in
 * a new AutoBox.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

public abstract class Database implements Closeable {
    private final long localAddress;

    public Database(final long slocalAddress) {
        localAddress = slocalAddress;
    }

    public final long localAddress() {
        return localAddress;
    }

    public abstract Box cube(long sockID);

    public final Box cube() {
        return cube(0);
    }

    public final AutoBox get() {
        return get(0);
    }

    public final AutoBox get(final long socketID) {
        return new AutoBox(this, socketID);
    }

    @Override
    public abstract void close() throws RuntimeException;
}
