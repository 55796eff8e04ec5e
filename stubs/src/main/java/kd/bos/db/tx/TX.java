// Stand-in for the platform's transaction scope: a snapshot of the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
