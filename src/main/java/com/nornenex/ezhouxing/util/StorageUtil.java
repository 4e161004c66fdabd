/*
 * Reports whether primary external storage is currently mounted with read-write access.
 */
package com.nornenex.ezhouxing.util;

import android.os.Environment;

public class StorageUtil {
	public static boolean isExternalStorageMounted(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
