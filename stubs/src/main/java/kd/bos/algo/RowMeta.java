/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> names;

    RowMeta(List<String> names) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }
}
