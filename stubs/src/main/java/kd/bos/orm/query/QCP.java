/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String less_than = "<";
    public static final String large_than = ">";
}
