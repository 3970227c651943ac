/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
