/*
 * A generic page of items, with a total count and a next-cursor string.
 */
package com.valvivan.job.data;

import java.util.ArrayList;
import java.util.List;

public class Page<T> {
    public List<T> items = new ArrayList<>();
    public int total;
    public String nextCursor;
}
