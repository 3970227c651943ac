/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity.filter;

import java.util.ArrayList;

/** A saved filter: a JSON list of {"field", "compare", "value"} rows, all of which must hold. */
public class FilterCondition extends ArrayList<FilterCondition.FilterRow> {
    public static class FilterRow {
        public String field;
        public String compare;
        public Object value;
    }
}
