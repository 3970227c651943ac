/*
 * Returns the fixed route key "cal" that CostElementHelper passes to each of its raw SQL calls.
 */
package kd.fi.cal.common.util;

/**
 * 核算公共方法
 */
public class CommonUtils {

    /** 核算数据所在库的路由 */
    public static String getCalDBRouteKey() {
        return "cal";
    }
}
