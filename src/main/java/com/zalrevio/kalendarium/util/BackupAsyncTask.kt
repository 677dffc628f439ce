package com.zalrevio.kalendarium.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.AsyncTask

import com.zalrevio.kalendarium.csv.CSVWriter
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.database.EventDAO
import com.zalrevio.kalendarium.database.EventEntity

import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * Writes every user event to a CSV at uri and reports null on success or the exception message on
 * failure (the exception itself when it has no message).
 */
class BackupAsyncTask(
    private val uri: Uri,
    callback: BackupCallback?,
    context: Context,
) : AsyncTask<Void?, Void?, String>() {

    private var dao: EventDAO? = null
    private var contentResolver: ContentResolver? = null
    private val mCallback: BackupCallback? = callback

    interface BackupCallback {
        fun onBackupFinished(error: String?)
    }

    init {
        contentResolver = context.contentResolver
        // The DAO may be null; the backup then contains only the header row.
        dao = DBHelper.getInstance(context)?.getDB()?.eventDAO()
    }

    override fun doInBackground(vararg params: Void?): String? {
        return try {
            // The "wt" mode truncates the chosen document before writing; the use blocks close the
            // descriptor and stream even on failure.
            contentResolver?.openFileDescriptor(uri, "wt")?.use {
                FileOutputStream(it.fileDescriptor).use { fileOutputStream ->
                    OutputStreamWriter(fileOutputStream, Charsets.UTF_8)
                        .buffered()
                        .let { outputStreamWriter ->
                            CSVWriter(outputStreamWriter).apply {
                                writeNext(EventEntity.getColumnNames())
                                for (eventEntity in dao?.allUserEvents.orEmpty()) {
                                    writeNext(eventEntity.backupArray)
                                }
                            }.close()
                        }
                }
            }
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    /**
     * Runs on the main thread, so the callback may touch the UI.
     */
    override fun onPostExecute(error: String?) {
        mCallback?.onBackupFinished(error)
    }
}
