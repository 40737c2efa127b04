/*
 * A BaseDynamicActivity whose only change is reporting module type 1.
 */
package com.pelbevio.index.dynamic;

public class CampusActivity extends BaseDynamicActivity {
    @Override
    public int getModuleType() {
        return 1;
    }
}
