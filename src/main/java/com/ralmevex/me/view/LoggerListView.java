package com.ralmevex.me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralmevex.me.define.EventLogger;

/**
 * The event log of one sensor: shows the lines of its EventLogger, newest first.
 */
public class LoggerListView extends ListView {
    private EventLogger mLogger;
    private ArrayAdapter<String> mAdapter;

    public LoggerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        setAdapter(mAdapter);
    }

    /**
     * Shows the given logger; EventLogger also calls this after each line it writes.
     */
    public void updateLogger(EventLogger logger) {
        mLogger = logger;
        updateLogger();
    }

    /**
     * Reloads the lines of the logger shown, from its file.
     */
    public void updateLogger() {
        // Clearing first makes each reload replace the list with the file's lines; without it
        // every write would append the whole log again.
        mAdapter.clear();
        // Needs a logger set through updateLogger(EventLogger) first: mLogger is null until then,
        // and this call and clear() would throw.
        mAdapter.addAll(mLogger.getLogs());
    }

    /**
     * Deletes the log and empties the list.
     */
    public void clear() {
        mLogger.clear();
        mAdapter.clear();
    }
}
