/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.db.tx;

/** Shares the operation's transaction: closing it commits nothing of its own. */
public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
