/*
 * Shows the user's events from EventViewModel in a list where each row can be edited or deleted. A
 * tap stores the row position and opens a confirm or delete dialog. That dialog's listener gets
 * only a boolean, so it looks the event up again in the adapter by the stored position. Database
 * writes run on a plain background thread, and AlarmSchedulerService is then started on the UI
 * thread. The position is saved with the instance state, and onCreate gives retained dialogs this
 * instance's listeners again.
 */
package com.zalrevio.kalendarium.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.adapter.EventsAdapter
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.dialog.ConfirmEditEventDialog
import com.zalrevio.kalendarium.dialog.DeleteEventDialog
import com.zalrevio.kalendarium.dialog.EditEventDialog
import com.zalrevio.kalendarium.sync.AlarmSchedulerService
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.viewmodel.EventViewModel

/**
 * Lists the user's events. Edit and delete work as in MainActivity's event list.
 */
class EventsActivity : AppCompatActivity() {

    companion object {
        /**
         * Opens the screen with a plain intent that carries no extras.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, EventsActivity::class.java))
        }
    }

    private val mAdapter: EventsAdapter = EventsAdapter(object : EventsAdapter.OnEventClickListener {
        override fun onEditEvent(event: EventEntity?, position: Int) {
            event?.let {
                // Kept so that confirmEditListener and deleteListener, which receive only the
                // user's choice, can fetch the same event from the adapter.
                mEditEventPosition = position
                // Bi-weekly events skip the confirm dialog and always edit the whole series.
                if (it.biWeeklyFirstDay != null && it.biWeeklySecondDay != null) {
                    showEditDialog(it, true)
                } else {
                    // The dialog is told whether the event repeats. Its answer arrives in
                    // confirmEditListener.onSubmit, which then opens the edit dialog.
                    ConfirmEditEventDialog.getInstance(it.isRecurring(), confirmEditListener)
                        .show(supportFragmentManager, ConfirmEditEventDialog::class.java.name)
                }
            }
        }

        override fun onDeleteEvent(event: EventEntity?, position: Int) {
            event?.let {
                mEditEventPosition = position
                DeleteEventDialog.getInstance(it.isRecurring(), deleteListener)
                    .show(supportFragmentManager, DeleteEventDialog::class.java.name)
            }
        }
    })
    /**
     * Stays -1 until a row is tapped, and is restored from the saved state under
     * "editEventPosition".
     */
    private var mEditEventPosition = -1

    private val confirmEditListener: ConfirmEditEventDialog.OnClickListener = object : ConfirmEditEventDialog.OnClickListener {
        override fun onSubmit(updateAll: Boolean) {
            // If the adapter has no event at the stored position, no edit dialog is shown.
            mAdapter.getEvent(mEditEventPosition)?.let { showEditDialog(it, updateAll) }
        }
    }

    private val deleteListener: DeleteEventDialog.OnClickListener = object : DeleteEventDialog.OnClickListener {
        override fun onSubmit(deleteAll: Boolean) {
            // Returns without touching the database when the stored position no longer maps to an
            // event.
            val event = mAdapter.getEvent(mEditEventPosition) ?: return
            Thread {
                val dao = DBHelper.getInstance(this@EventsActivity)?.DB?.eventDAO()
                if (deleteAll) {
                    // A series is removed by its repeat_event_id. When "all" is chosen for an
                    // event without one, nothing is deleted.
                    event.repeat_event_id?.let { dao?.deleteAllRecurringEventsBy(it) }
                } else {
                    dao?.deleteSingleEvent(event)
                }
                // The alarm service is started again after every delete, from the UI thread.
                runOnUiThread { AlarmSchedulerService.startService(this@EventsActivity) }
            }.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained dialogs come back after recreation; they get this instance's listeners again.
        if (savedInstanceState != null) {
            // Defaults to -1 when the key is absent.
            mEditEventPosition = savedInstanceState.getInt("editEventPosition", -1)
            (supportFragmentManager.findFragmentByTag(ConfirmEditEventDialog::class.java.name) as ConfirmEditEventDialog?)
                ?.setListener(confirmEditListener)
            (supportFragmentManager.findFragmentByTag(DeleteEventDialog::class.java.name) as DeleteEventDialog?)
                ?.setListener(deleteListener)
        }
        setTheme(CustomizationHelper.getCurrentThemeResId(this))
        setContentView(R.layout.activity_events)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        supportActionBar?.setTitle(R.string.edit_event)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val list: RecyclerView = findViewById(R.id.events_rv)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = mAdapter
        list.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        // getUserEvents may return null, and then nothing is observed and the list stays empty.
        // Each emission is copied into a new ArrayList before it reaches the adapter.
        ViewModelProvider(this)[EventViewModel::class.java].getUserEvents()?.observe(this) { events ->
            mAdapter.setEvents(ArrayList(events))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("editEventPosition", mEditEventPosition)
    }

    /**
     * The listener is passed straight to the dialog, and its result goes to updateEvents with the
     * updateAll flag that the dialog reports.
     */
    private fun showEditDialog(event: EventEntity, updateAll: Boolean) {
        EditEventDialog(event, updateAll, object : EditEventDialog.OnClickListener {
            override fun onSubmit(event: EventEntity, updateAll: Boolean) {
                updateEvents(event, updateAll)
            }
        }).show(supportFragmentManager, EditEventDialog::class.java.name)
    }

    /** An edit is a delete plus a fresh insert, of one row or of the whole series. */
    private fun updateEvents(event: EventEntity, updateAll: Boolean) {
        Thread {
            val dao = DBHelper.getInstance(this)?.DB?.eventDAO()
            // For a single edit, the row is deleted by its event_id and the edited copy is
            // inserted with event_id cleared, so the insert does not carry the old key.
            if (!updateAll) {
                dao?.deleteSingleEvent(event)
                event.event_id = null
                dao?.insert(event)
            } else {
                // A series edit needs repeat_event_id; without one, neither the delete nor the
                // insert happens.
                event.repeat_event_id?.let {
                    dao?.deleteAllRecurringEventsBy(it)
                    event.event_id = null
                    // EventEntity.getRecurringEventsFrom rebuilds the whole series from the edited
                    // event, and all the rows are inserted in one call.
                    dao?.insertAll(EventEntity.getRecurringEventsFrom(event))
                }
            }
            // As after a delete, the alarm service is restarted once the rows are written.
            runOnUiThread { AlarmSchedulerService.startService(this) }
        }.start()
    }
}
