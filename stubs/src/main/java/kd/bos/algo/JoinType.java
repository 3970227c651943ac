/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
