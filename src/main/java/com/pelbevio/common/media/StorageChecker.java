package com.pelbevio.common.media;

import android.os.Environment;

public class StorageChecker {
	
	private static long megabyte = 1024l * 1024l;
	private static long minFreeSpace = (int) (10 * megabyte);
	
	/**
	 * 判断当前存储空间是否富余
	 * @return true表示空间充足，否则存储空间不足
	 */
	public static boolean hasEnoughSpace() {
		// Get the number of bytes that are free
		long freeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
		// Needs strictly more than 10 MiB (10 * 1024 * 1024 = 10485760 bytes) free on external
		// storage.
		if (freeSpace > minFreeSpace) {
			return true;
		} else {
			return false;
		}
	}	

}
