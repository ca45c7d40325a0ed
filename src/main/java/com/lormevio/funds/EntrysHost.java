/*
 * Implemented by views that take the list of home entry items to show.
 */
package com.lormevio.funds;

import com.lormevio.data.GjjHomeEntryItemData;

import java.util.List;

public interface EntrysHost {
    void setEntries(List<GjjHomeEntryItemData> entries);
}
