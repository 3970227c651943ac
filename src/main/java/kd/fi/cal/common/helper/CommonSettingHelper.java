/*
 * Reads comma-separated field lists, either from every row of a base-data entity or from one
 * database parameter, and returns the pieces trimmed, with empty pieces dropped and duplicates
 * removed in first-seen order.
 */
package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 核算公共设置：核算分组依据、核算维度及分录公共扩展字段
 */
public class CommonSettingHelper {

    /** 所有核算分组依据的字段，逗号分隔 */
    public static String getDivideBasisStr() {
        return joinFields("cal_bd_dividebasis", "dividebasis");
    }

    /** 所有核算维度的字段，逗号分隔 */
    public static String getCalDimensionStr() {
        return joinFields("cal_bd_caldimension", "caldimension");
    }

    /** 分录公共扩展字段，未设置时为空 */
    public static Set<String> getExFieldSet() {
        Set<String> fields = new LinkedHashSet<>(16);
        String value = CalDbParamServiceHelper.getString(CalDbParamConstant.EX_FIELDS);
        if (StringUtils.isNotEmpty(value)) {
            // Example: a value "a, b,,a" gives the set {a, b}, because each piece is trimmed
            // before the duplicate check.
            for (String field : value.split(",")) {
                if (StringUtils.isNotEmpty(field)) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    /**
     * Merges the field lists of all rows, read with no filter; if no row has a value the result is
     * the empty string.
     */
    private static String joinFields(String entity, String field) {
        Set<String> fields = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, field, null)) {
            String value = row.getString(field);
            if (StringUtils.isNotEmpty(value)) {
                for (String f : value.split(",")) {
                    if (StringUtils.isNotEmpty(f)) {
                        fields.add(f.trim());
                    }
                }
            }
        }
        // Joined in insertion order, so the output order follows the order in which the query
        // returned the rows.
        return String.join(",", fields);
    }
}
