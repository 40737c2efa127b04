/*
 * Callbacks fired when a DynamicMark is added, updated or removed.
 */
package com.pelbevio.index.dynamic;

import com.pelbevio.index.dynamic.vo.DynamicMark;

public interface DynamicMarkListener {
    void onMarkAdded(DynamicMark dynamicMark);

    void onMarkUpdated(DynamicMark dynamicMark);

    void onMarkRemoved(DynamicMark dynamicMark);
}
