/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
