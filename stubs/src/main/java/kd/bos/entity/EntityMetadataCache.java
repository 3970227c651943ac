/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.host.Database;

/**
 * Entities declared in the text files of the classpath folder metadata/ (*.meta). The format:
 * <pre>
 * entity NAME TABLE [alias NAME...]          (at the start of the line)
 *   op OPERATION PLUGIN_CLASS
 *   FIELD TYPE [col COLUMN]    (TYPE: string long int decimal date boolean, or ref ENTITY)
 *   entry NAME TABLE
 *     FIELD TYPE ...
 *     entry NAME TABLE                          (a sub-entry, deeper indented)
 * </pre>
 * A header's key is fid, an entry's fentryid (with fid), a sub-entry's fdetailid (with fentryid).
 * A field's column is f+name, a ref's f+name+id, unless col names it.
 */
public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = all().get(name.toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + name);
        }
        return type;
    }

    /** Every declared entity once (aliases left out). */
    public static synchronized Collection<MainEntityType> getAllTypes() {
        return new LinkedHashSet<>(all().values());
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            types = new LinkedHashMap<>();
            try {
                for (File file : Database.resources("metadata", ".meta")) {
                    parse(file.toURI().toURL());
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read metadata: " + e.getMessage(), e);
            }
        }
        return types;
    }

    private static void parse(URL url) throws Exception {
        List<EntityType> stack = new ArrayList<>();
        List<Integer> indents = new ArrayList<>();
        MainEntityType main = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                int indent = line.length() - line.stripLeading().length();
                String[] w = line.trim().toLowerCase(Locale.ROOT).split("\\s+");
                String[] original = line.trim().split("\\s+");
                if (indent == 0 && "entity".equals(w[0])) {
                    main = new MainEntityType(w[1], w[2]);
                    types.put(w[1], main);
                    for (int i = 3; i < w.length; i++) {
                        if (!"alias".equals(w[i])) {
                            types.put(w[i], main);
                        }
                    }
                    stack.clear();
                    indents.clear();
                    stack.add(main);
                    indents.add(indent);
                    continue;
                }
                while (indents.size() > 1 && indent <= indents.get(indents.size() - 1)) {
                    stack.remove(stack.size() - 1);
                    indents.remove(indents.size() - 1);
                }
                EntityType owner = stack.get(stack.size() - 1);
                if ("op".equals(w[0])) {
                    main.operations.put(w[1], original[2]);
                } else if ("entry".equals(w[0])) {
                    boolean sub = owner instanceof EntryType;
                    EntryType entry = new EntryType(w[1], w[2], sub ? "fdetailid" : "fentryid", owner.pkColumn, owner);
                    owner.entries.put(w[1], entry);
                    stack.add(entry);
                    indents.add(indent);
                } else {
                    String ref = "ref".equals(w[1]) ? w[2] : null;
                    String column = null;
                    for (int i = ref == null ? 2 : 3; i + 1 < w.length; i += 2) {
                        if ("col".equals(w[i])) {
                            column = w[i + 1];
                        }
                    }
                    if (column == null) {
                        column = "f" + w[0] + ("ref".equals(w[1]) ? "id" : "");
                    }
                    owner.properties.put(w[0], new EntityField(owner, w[0], w[1], ref, column));
                }
            }
        }
    }
}
