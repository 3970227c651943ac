/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the expression text that DataSet takes into H2 SQL: column names (dotted ones too) become
 * quoted lower-case identifiers, and a comparison with null becomes is (not) null.
 */
public class Expr {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|\\d+(?:\\.\\d+)?|<>|!=|<=|>=|\\S)");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "null", "is", "in", "case", "when", "then", "else", "end", "true", "false", "like", "between", "timestamp"));

    public static String sql(String expression) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        while (m.find()) {
            tokens.add(m.group(1));
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : "";
            if ("null".equalsIgnoreCase(next) && ("=".equals(t) || "<>".equals(t) || "!=".equals(t))) {
                out.append("=".equals(t) ? " is null" : " is not null");
                i++;
                continue;
            }
            if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                String lower = t.toLowerCase(Locale.ROOT);
                if (KEYWORDS.contains(lower) || "(".equals(next)) {
                    out.append(' ').append(lower);
                } else {
                    out.append(' ').append(quote(lower));
                }
            } else {
                out.append(' ').append(t);
            }
        }
        return out.toString().trim();
    }

    public static String quote(String name) {
        return "\"" + name.trim().toLowerCase(Locale.ROOT) + "\"";
    }

    /** Splits a select list at the commas outside brackets. */
    public static List<String> splitList(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        items.removeIf(String::isEmpty);
        return items;
    }

    /** {expression, alias} of a select item written "expression as alias" or "name". */
    public static String[] alias(String item) {
        Matcher m = Pattern.compile("(?is)^(.*)\\s+as\\s+(\\S+)$").matcher(item.trim());
        if (m.matches()) {
            return new String[]{m.group(1).trim(), m.group(2).trim()};
        }
        return new String[]{item.trim(), item.trim()};
    }
}
