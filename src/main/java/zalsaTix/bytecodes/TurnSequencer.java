package zalsaTix.bytecodes;

/**
 * Makes wrapped producers run one at a time, in the order they were wrapped.
 */
public final class TurnSequencer {

    private volatile int turn = 1;
    private volatile int ticket = 0;
    private final Object lock = new Object();

    /**
     * Wraps the producer so that it is sequenced. A sequenced producer
     * will only be called once it is that producer's "turn".
     * We manage the order that the actual producers are called via
     * a simple ticket system.
     *
     * @param  producer to sequence
     * @return          the sequenced producer.
     */
    public Producer<PageBatch> sequenced(final Producer<PageBatch> producer) {
        // Tickets start at 1, matching the first turn. The increment is not atomic, so concurrent
        // wrapping can duplicate a ticket.
        final int turnNo = ++ticket;
        return new Producer() {

            public PageBatch next() {
                synchronized (lock) {
                    // Waits while another ticket holds the turn; the turn advances even if the
                    // producer throws, so later producers still run.
                    while (turnNo != turn) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Errors.rethrow(e);
                        }
                    }
                    try {
                        return producer.get();
                    } finally {
                        turn++;
                        lock.notifyAll();
                    }
                }
            }

            @Override
            public Object get() {
                return this.next();
            }
        };

    }

}
