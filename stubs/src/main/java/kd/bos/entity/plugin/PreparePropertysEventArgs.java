/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields an operation reads; here every field is loaded, so the list only records them. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
