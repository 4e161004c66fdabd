/*
 * Reacts to two DownloadManager broadcasts. When a download completes successfully, it looks up
 * the file's local URI and hands the path to CommonUtils.installApk. When the download
 * notification is tapped, it opens the system downloads list. Any exception is printed and
 * swallowed, so the receiver does not crash.
 */
package com.nornenex.ezhouxing.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.nornenex.ezhouxing.util.CommonUtils;

public class ServiceReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				
				// -1 is the fallback when the extra is absent; the query then matches no row and
				// nothing is installed.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
				// Filtering by STATUS_SUCCESSFUL means a failed download yields no row, so the
				// path stays empty and the install is skipped.
				Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId).setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)); 
				String urlOfDownloadedFile = ""; 
				if (cursor != null) {
				    try {
				        if (cursor.moveToFirst()) {
				            urlOfDownloadedFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				        }
				    } finally {
				        cursor.close();
				    }
				}		
				// 去掉 "file://" 前缀
				if (!urlOfDownloadedFile.isEmpty())
					CommonUtils.installApk(context, urlOfDownloadedFile.substring(7, urlOfDownloadedFile.length()));
				
			}else if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){
				Intent it = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS); 
				// A receiver's context is not an activity, so NEW_TASK is needed to start an
				// activity from it.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				context.startActivity(it); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
