/*
 * Stores and fetches whole values as pages addressed by UUID through an AbstractBox. Each method
 * builds a page action with a BEntity factory, runs it through Box.Action and casts the returned
 * object to the expected type. Insert, update, partial update and delete each return the UUID that
 * Action produces.
 */
package zalsaTix.LocalServer;

import java.util.UUID;

public final class FileChannel {
    public final AbstractBox Box;

    /**
     * A byte patch at an offset; ordered by offset, so a set of patches sorts by position.
     */
    public static final class AddressBlock implements Comparable<AddressBlock> {
        public AddressBlock() {

        }

        public AddressBlock(final int offset, final byte[] value) {
            this.offset = offset;
            this.value = value;
        }

        public int offset;
        public byte[] value;

        @Override
        public int compareTo(AddressBlock o) {
            return Integer.valueOf(offset).compareTo(o.offset);
        }
    }

    public FileChannel(final AbstractBox box) {
        this.Box = box;
    }

    public <V> V select(final UUID address, final Class<V> type) throws RuntimeException {
        return (V) this.Box.Action(BEntity.makePageSelect(address, type));
    }

    public <V> UUID insert(final V value) throws RuntimeException {
        return (UUID) this.Box.Action(BEntity.makePageInsert(value));
    }

    public <V> UUID update(final UUID oldAddress, final V value) throws RuntimeException {
        return (UUID) this.Box.Action(BEntity.makePageUpdate(oldAddress, value));
    }

    /**
     * With no blocks, no action is sent and the old address is returned unchanged.
     */
    public <V> UUID updatePart(final UUID oldAddress, final AddressBlock... aos) throws RuntimeException {
        if (aos == null || aos.length < 1) {
            return oldAddress;
        }
        return (UUID) this.Box.Action(BEntity.makePageUpdatePart(oldAddress, aos));
    }

    public UUID delete(final UUID oldAddress) throws RuntimeException {
        return (UUID) this.Box.Action(BEntity.makePageDelete(oldAddress));
    }

}
