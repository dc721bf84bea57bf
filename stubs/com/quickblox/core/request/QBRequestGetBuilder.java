// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.request;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Filters, sort and limit of a list request; the stand-in server applies them with select. Values are compared
 * as text, so an Integer id matches a String one.
 */
public class QBRequestGetBuilder {

    private static class Rule {
        final String field;
        final Set<String> anyOf;
        final BigDecimal below;

        Rule(String field, Set<String> anyOf, BigDecimal below) {
            this.field = field;
            this.anyOf = anyOf;
            this.below = below;
        }
    }

    private final List<Rule> rules = new ArrayList<Rule>();
    private int limit = Integer.MAX_VALUE;
    private String sortDesc;
    private List<String> output;

    public void setPagesLimit(int limit) {
        this.limit = limit;
    }

    /**
     * A null value matches a field that is absent or null.
     */
    public void eq(String field, Object value) {
        rules.add(new Rule(field, Collections.singleton(String.valueOf(value)), null));
    }

    /**
     * The field, or an item of a list field, is one of the values. A value may be a comma list; "null" matches
     * an absent field.
     */
    public void in(String field, Object... values) {
        Set<String> anyOf = new HashSet<String>();
        for (Object value : values) {
            Collections.addAll(anyOf, String.valueOf(value).split(","));
        }
        rules.add(new Rule(field, anyOf, null));
    }

    /**
     * The same test as in.
     */
    public void or(String field, Object... values) {
        in(field, values);
    }

    public void lt(String field, Object value) {
        rules.add(new Rule(field, null, new BigDecimal(String.valueOf(value))));
    }

    /**
     * Of equal values the later item comes first.
     */
    public void sortDesc(String field) {
        sortDesc = field;
    }

    /**
     * Only these fields of each record are returned.
     */
    public void output(List<String> fields) {
        output = fields;
    }

    public List<String> getOutput() {
        return output;
    }

    /**
     * The items whose fields pass every filter, sorted, at most the limit.
     */
    public <T> List<T> select(Collection<T> items, final Function<T, Map<String, ?>> fields) {
        List<T> found = new ArrayList<T>();
        for (T item : items) {
            if (matches(fields.apply(item))) {
                found.add(item);
            }
        }
        if (sortDesc != null) {
            found.sort(Comparator.comparing((T item) -> new BigDecimal(String.valueOf(fields.apply(item).get(sortDesc)))));
            Collections.reverse(found);
        }
        return found.subList(0, Math.min(limit, found.size()));
    }

    private boolean matches(Map<String, ?> fields) {
        for (Rule rule : rules) {
            Object value = fields.get(rule.field);
            if (rule.below != null) {
                if (value == null || new BigDecimal(value.toString()).compareTo(rule.below) >= 0) {
                    return false;
                }
            } else {
                boolean found = false;
                for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
                    found |= rule.anyOf.contains(String.valueOf(item));
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }
}
