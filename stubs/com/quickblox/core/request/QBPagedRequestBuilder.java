// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.request;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list request; pages count from 1.
 */
public class QBPagedRequestBuilder {

    private final int perPage;
    private final int page;

    public QBPagedRequestBuilder(int perPage, int page) {
        this.perPage = perPage;
        this.page = page;
    }

    public <T> ArrayList<T> page(List<T> items) {
        int from = Math.min(items.size(), (page - 1) * perPage);
        return new ArrayList<T>(items.subList(from, Math.min(items.size(), from + perPage)));
    }
}
