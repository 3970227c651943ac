/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    /** Operation name to the class name of its operation plug-in. */
    public final Map<String, String> operations = new HashMap<>();

    MainEntityType(String name, String table) {
        super(name, table, "fid", null, null);
    }
}
