package com.dorbefen.locationmanager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Query over the SDK log table: a timestamp range, an order and a row limit.
 * A bound of 0 (or below) is left off.
 */
public class SQLQuery {
    public static final int ORDER_ASC = 1;
    public static final int ORDER_DESC = -1;

    public long start;
    public long end;
    public int order = ORDER_ASC;
    public int limit;

    public static SQLQuery create() {
        return new SQLQuery();
    }

    public SQLQuery setStart(long start) { this.start = start; return this; }
    public SQLQuery setEnd(long end) { this.end = end; return this; }
    public SQLQuery setOrder(int order) { this.order = order; return this; }
    public SQLQuery setLimit(int limit) { this.limit = limit; return this; }

    /** WHERE clause with {@code ?} placeholders, or null when no bound is set. */
    public String getSelection() {
        List<String> clauses = new ArrayList<>();
        if (start > 0) clauses.add("timestamp >= ?");
        if (end > 0) clauses.add("timestamp <= ?");
        return clauses.isEmpty() ? null : String.join(" AND ", clauses);
    }

    /** Values for the placeholders of {@link #getSelection()}. */
    public String[] getSelectionArgs() {
        List<String> args = new ArrayList<>();
        if (start > 0) args.add(String.valueOf(start));
        if (end > 0) args.add(String.valueOf(end));
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    public String getOrderBy() {
        return "id " + ((order == ORDER_DESC) ? "DESC" : "ASC");
    }

    /** LIMIT value, or null when unlimited. */
    public String getLimit() {
        return (limit > 0) ? String.valueOf(limit) : null;
    }

    @Override
    public String toString() {
        return "[SQLQuery start=" + start + " end=" + end + " order=" + order + " limit=" + limit + "]";
    }
}
