/*
 * Callback for loading more records, receiving the current RecordCount.
 */
package com.lormevio.ui.loadMore;

import com.lormevio.data.RecordCount;

public interface LoadMoreListener {
    void onLoadMore(RecordCount currentPage);
}
