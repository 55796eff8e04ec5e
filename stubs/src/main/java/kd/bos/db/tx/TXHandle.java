// Stand-in for an open platform transaction: a rollback puts the store back as it was when it opened.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(snapshot);
        }
    }
}
