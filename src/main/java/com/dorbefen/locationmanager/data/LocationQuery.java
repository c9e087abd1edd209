package com.dorbefen.locationmanager.data;

import java.util.Map;

import org.json.JSONObject;

/**
 * Client-side, pure-data request object for fetching stored locations.
 *
 * <pre>
 * {@code order}   : -1=DESC, 1=ASC, 0=auto (default)
 * {@code offset}  : start row (>=0)
 * {@code limit}   : max rows (>=0; 0 == unlimited/none)
 * {@code page}    : convenience; when > 0 and limit > 0, sets {@code offset = page * limit}.
 * </pre>
 */
public class LocationQuery {

    // ===== Keys / constants =====
    public static final String FIELD_ORDER  = "order";
    public static final String FIELD_OFFSET = "offset";
    public static final String FIELD_LIMIT  = "limit";
    public static final String FIELD_PAGE   = "page";

    public static final int ORDER_DESC  = -1;
    public static final int ORDER_ASC   = 1;
    public static final int ORDER_UNSET = 0;

    /**
     * 0 for offset and limit means unset. The setters clamp both to 0 or above.
     */
    public int order  = ORDER_UNSET;
    public int offset;
    public int limit;

    // ===== Factories & conversions =====

    public static LocationQuery create() {
        return new LocationQuery();
    }

    /** Parse from a map of user-facing params (never returns {@code null}). */
    public static LocationQuery fromMap(Map map) {
        LocationQuery q = new LocationQuery();
        if (map == null) return q;

        // limit must be set before page, because setPage reads the current limit; in the other
        // order the page would be ignored.
        if (map.containsKey(FIELD_LIMIT))  q.setLimit(intFromValue(map.get(FIELD_LIMIT)));
        if (map.containsKey(FIELD_ORDER))  q.setOrder(orderFromValue(map.get(FIELD_ORDER)));
        // When both offset and page are present, offset wins and page is ignored.
        if (map.containsKey(FIELD_OFFSET)) {
            q.setOffset(intFromValue(map.get(FIELD_OFFSET)));
        } else if (map.containsKey(FIELD_PAGE)) {
            q.setPage(intFromValue(map.get(FIELD_PAGE)));
        }
        return q;
    }

    /** Parse from JSON body (never returns {@code null}). */
    public static LocationQuery fromJson(JSONObject body) {
        LocationQuery q = new LocationQuery();
        if (body == null) return q;

        // limit is always applied (0 when absent) before page, for the same reason as in fromMap.
        q.setLimit(body.optInt(FIELD_LIMIT, 0));
        if (body.has(FIELD_ORDER))  q.setOrder(orderFromValue(body.opt(FIELD_ORDER)));
        if (body.has(FIELD_OFFSET)) {
            q.setOffset(body.optInt(FIELD_OFFSET, 0));
        } else if (body.has(FIELD_PAGE)) {
            q.setPage(body.optInt(FIELD_PAGE, 0));
        }
        return q;
    }

    // Map helpers for user-facing params
    public static int intFromValue(Object v) {
        // Numbers are truncated (2.9 becomes 2). Strings are trimmed, so " 10 " gives 10. Anything
        // unparseable gives 0, which later reads as unset.
        if (v instanceof Number)  return ((Number) v).intValue();
        if (v instanceof String)  {
            try { return Integer.parseInt(((String) v).trim()); }
            catch (NumberFormatException ignore) { return 0; }
        }
        return 0;
    }

    public static int orderFromValue(Object v) {
        // Accepts numeric (-1/1) or string ("ASC"/"DESC")
        if (v instanceof Number) {
            int n = ((Number) v).intValue();
            // Any negative number gives DESC, any positive number ASC, and zero leaves it unset.
            return (n < 0) ? ORDER_DESC : ((n > 0) ? ORDER_ASC : ORDER_UNSET);
        } else if (v instanceof String) {
            // Any string other than "DESC" (case-insensitive) gives ASC, including unrecognized
            // text.
            return "DESC".equalsIgnoreCase((String) v) ? ORDER_DESC : ORDER_ASC;
        }
        return ORDER_UNSET;
    }

    // Accessors
    public int getLimit()  { return limit; }

    /**
     * Returns a SQL LIMIT clause:
     * <ul>
     *   <li>{@code "N"} when only {@code limit} is set</li>
     *   <li>{@code "offset,entries"} when an {@code offset} is present (entries defaults to -1 if unlimited)</li>
     *   <li>{@code null} when neither limit nor offset is set</li>
     * </ul>
     */
    public String getLimitClause() {
        final boolean hasLimit  = limit  > 0;
        final boolean hasOffset = offset > 0;
        // Examples: limit 10, offset 0 gives "10"; limit 10, offset 20 gives "20,10"; limit 0,
        // offset 20 gives "20,-1"; both 0 give null. In SQLite, "a,b" means offset a, count b.
        if (!hasLimit && !hasOffset) return null;

        if (hasOffset) {
            // SQLite uses "-1" to mean "unlimited"
            final int entries = hasLimit ? limit : -1;
            return offset + "," + entries;
        }
        // Only limit requested
        return String.valueOf(limit);
    }

    public int getOffset() { return offset; }
    public int getOrder()  { return order;  }

    /**
     * Returns the ASC/DESC direction string.
     * If order is unset (0), returns the provided default.
     */
    public String getOrderDirection(final String defaultDirection) {
        // When order is unset, the argument is returned unchanged.
        return (order == ORDER_ASC) ? "ASC" : ((order == ORDER_DESC) ? "DESC" : defaultDirection);
    }

    // Mutators (fluent)
    public LocationQuery setLimit(int limit) {
        this.limit = Math.max(limit, 0);
        return this;
    }

    public LocationQuery setOffset(int offset) {
        this.offset = Math.max(offset, 0);
        return this;
    }

    public LocationQuery setOrder(int order) {
        // Clamp to valid values
        if (order == ORDER_ASC || order == ORDER_DESC) {
            this.order = order;
        } else {
            this.order = ORDER_UNSET;
        }
        return this;
    }

    /**
     * Pagination helper: if {@code page > 0} and {@code limit > 0}, sets {@code offset = page*limit}.
     * If limit is unset/0, this call is ignored.
     */
    public LocationQuery setPage(int page) {
        if (page > 0 && limit > 0) {
            // Pages are zero-based: page 3 with limit 25 gives offset 75. Page 0 leaves offset
            // unchanged.
            this.offset = (page  * limit);
        }
        return this;
    }

    @Override
    public String toString() {
        return "[LocationQuery"
                + " limit="  + limit
                + " offset=" + offset
                + " order="  + order
                + "]";
    }
}
