/*
 * Growth-record variant of BaseDynamicActivity, fixing module type at 2.
 */
package com.pelbevio.index.dynamic;

public class GrowthrecordActivity extends BaseDynamicActivity {

	// 成长记录
	@Override
	public int getModuleType() {
		return 2;
	}
}
