/*
 * Writes the ids straight into SQL text, in set iteration order.
 */
package kd.fi.cal.common.util;

import java.util.Set;

/**
 * 数据库语句工具
 */
public class DBUtil {

    /** 拼接 in 条件的值列表，如 (1,2,3) */
    public static String getInStringFromSet2(Set<Long> ids) {
        StringBuilder sb = new StringBuilder("(");
        for (Long id : ids) {
            // A length above 1 means an id already follows "(", so a comma is needed; an empty set
            // gives "()".
            if (sb.length() > 1) {
                sb.append(",");
            }
            sb.append(id);
        }
        return sb.append(")").toString();
    }
}
