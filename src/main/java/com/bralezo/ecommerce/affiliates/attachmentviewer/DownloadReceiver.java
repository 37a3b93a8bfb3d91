/*
 * Handles a DownloadManager broadcast by querying the row for the download id carried in the
 * intent and reading that row's status column.
 */
package com.bralezo.ecommerce.affiliates.attachmentviewer;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The id falls back to -1 when the broadcast carries no download id.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = manager.query(query);
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        // moveToFirst is false when no row matches the id, which stops the check before the status
        // column is read.
        if (c.moveToFirst() && c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
            // Successful downloads need no further handling for now.
        }
        c.close();
    }
}
