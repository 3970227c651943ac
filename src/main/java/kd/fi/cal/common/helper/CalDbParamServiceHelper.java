/*
 * Reads settings from cal_dbparam by key: getString returns the stored value or null, and
 * getBoolean yields true only for "true" in any letter case or for "1".
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算参数读取：参数保存在 cal_dbparam 中，未设置的参数为 false
 */
public class CalDbParamServiceHelper {

    public static Boolean getBoolean(String key) {
        String value = getString(key);
        // Null and any other text give false, so the boxed result is never null.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static String getString(String key) {
        DynamicObjectCollection params = QueryServiceHelper.query("cal_dbparam", "paramvalue", new QFilter("paramkey", "=", key).toArray());
        // If several rows share the key, the first one returned is used.
        return params.isEmpty() ? null : params.get(0).getString("paramvalue");
    }
}
