// Part of the platform stand-in: evaluates QFilters on records and builds the flat rows of a select list.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** true when the record meets every filter (null filters are skipped) */
    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject obj, QFilter filter) {
        boolean result = test(obj, filter);
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(obj, (QFilter)nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean test(DynamicObject obj, QFilter f) {
        String cp = f.getCP();
        List<Object> values = values(obj, f.getProperty());
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        // a condition on an entry field holds when one row meets it; a negative one when every row does
        for (Object v : values) {
            boolean ok = test(v, cp, f.getValue());
            if (ok && !negative) {
                return true;
            }
            if (!ok && negative) {
                return false;
            }
        }
        return negative;
    }

    private static boolean test(Object v, String cp, Object target) {
        switch (cp) {
            case "=":
                return compare(v, target) == 0;
            case "!=":
            case "<>":
                return compare(v, target) != 0;
            case ">":
                return v != null && compare(v, target) > 0;
            case ">=":
                return v != null && compare(v, target) >= 0;
            case "<":
                return v != null && compare(v, target) < 0;
            case "<=":
                return v != null && compare(v, target) <= 0;
            case "in":
                return in(v, target);
            case "not in":
                return !in(v, target);
            case "like":
                return v != null && like(plain(v).toString(), String.valueOf(target));
            case "not like":
                return v == null || !like(plain(v).toString(), String.valueOf(target));
            case "is null":
                return v == null || "".equals(plain(v).toString().trim());
            case "is not null":
                return v != null && !"".equals(plain(v).toString().trim());
            default:
                throw new IllegalArgumentException("operator not known: " + cp);
        }
    }

    private static boolean in(Object v, Object target) {
        Collection<?> items;
        if (target instanceof Collection) {
            items = (Collection<?>)target;
        } else if (target instanceof Object[]) {
            items = Arrays.asList((Object[])target);
        } else if (target != null && target.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(target); i++) {
                list.add(java.lang.reflect.Array.get(target, i));
            }
            items = list;
        } else {
            items = Collections.singletonList(target);
        }
        for (Object item : items) {
            if (compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** a value as the database holds it: a reference as its pk, texts as strings, dates as time */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject)v).getPkValue();
        }
        if (v instanceof OrmLocaleValue || v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /** compares two values the way the database would; null sorts first */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            boolean aEmpty = a == null || "".equals(a);
            boolean bEmpty = b == null || "".equals(b);
            return aEmpty && bEmpty ? 0 : aEmpty ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static long time(Object v) {
        return v instanceof Date ? ((Date)v).getTime() : DynamicObject.parseDate(v.toString()).getTime();
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean)v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** every value along a dotted path; an entry on the way gives one value per row */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> result = new ArrayList<>();
        collect(obj, path.trim(), result);
        return result;
    }

    private static void collect(Object current, String path, List<Object> result) {
        if (current instanceof DynamicObjectCollection && !(current instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) {
            for (DynamicObject row : (DynamicObjectCollection)current) {
                collect(row, path, result);
            }
            return;
        }
        if (current instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection)current) {
                collect(row.get("fbasedataid"), path, result);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            if (path.isEmpty() || current == null) {
                result.add(current);
            }
            return;
        }
        if (path.isEmpty()) {
            result.add(current);
            return;
        }
        DynamicObject obj = (DynamicObject)current;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        Object value = obj.get(head);
        if (value == null && rest.isEmpty()) {
            // a reference whose record is gone still holds its id, as a foreign key column does
            result.add(obj.getValues().get(head));
            return;
        }
        if (value == null && obj.getDataEntityType().getProperty(head) instanceof DynamicProperty
            && "id".equals(rest)) {
            result.add(obj.getValues().get(head));
            return;
        }
        collect(value, rest, result);
    }

    /** the flat rows of a select list such as "a, b.c, d.e as f"; fields of an entry give one row per entry row */
    public static DynamicObjectCollection select(List<DynamicObject> objects, String selectFields, String orderBy) {
        List<String[]> columns = columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType("queryrow");
        for (String[] col : columns) {
            rowType.addProperty(new DynamicProperty(col[1], "text", col[1], null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject obj : objects) {
            String entry = entryOf(obj, columns);
            List<DynamicObject> lines = new ArrayList<>();
            if (entry != null && !obj.getDynamicObjectCollection(entry).isEmpty()) {
                lines.addAll(obj.getDynamicObjectCollection(entry));
            } else {
                lines.add(null);
            }
            for (DynamicObject line : lines) {
                DynamicObject row = rows.addNew();
                for (String[] col : columns) {
                    String path = col[0];
                    DynamicObject source = obj;
                    if (entry != null && path.startsWith(entry + ".")) {
                        source = line;
                        path = path.substring(entry.length() + 1);
                    }
                    List<Object> vs = source == null ? Collections.emptyList() : values(source, path);
                    Object v = vs.isEmpty() ? null : plain(vs.get(0));
                    row.getValues().put(col[1], v);
                }
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    private static String entryOf(DynamicObject obj, List<String[]> columns) {
        for (String[] col : columns) {
            int dot = col[0].indexOf('.');
            if (dot > 0) {
                String head = col[0].substring(0, dot);
                if (obj.get(head) instanceof DynamicObjectCollection) {
                    return head;
                }
            }
        }
        return null;
    }

    /** {path, name} per column */
    public static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        if (selectFields == null) {
            return columns;
        }
        for (String part : selectFields.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] words = p.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                columns.add(new String[] {words[0], words[2]});
            } else {
                columns.add(new String[] {p, p});
            }
        }
        return columns;
    }

    /** sorts by an order-by text such as "a desc, b" */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.trim().split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> c = (x, y) -> compare(first(x, field), first(y, field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> vs = values(row, path);
        return vs.isEmpty() ? null : vs.get(0);
    }
}
