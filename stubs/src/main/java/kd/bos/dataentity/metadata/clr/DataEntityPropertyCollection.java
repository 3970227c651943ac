/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The fields of one header or entry, by name; names match without regard to case. */
public class DataEntityPropertyCollection extends LinkedHashMap<String, IDataEntityProperty> {
    @Override
    public boolean containsKey(Object name) {
        return super.containsKey(name.toString().toLowerCase(Locale.ROOT));
    }

    @Override
    public IDataEntityProperty get(Object name) {
        return super.get(name.toString().toLowerCase(Locale.ROOT));
    }
}
