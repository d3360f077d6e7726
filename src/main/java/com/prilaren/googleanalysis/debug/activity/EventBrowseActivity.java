/*
 * Debug screen that lists recorded events kept by DebugEventManager. onCreate inflates the layout,
 * wires the back, select and clear buttons, attaches the list adapter and starts the first load,
 * then reports the screen's creation to the manager. Each load delivers its records through a
 * callback, which hands them to the adapter on the UI thread.
 */
package com.prilaren.googleanalysis.debug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.googleanalysis.debug.bean.EventRecord;

import app.startup.analysis.debug.DebugEventManager;
import app.startup.analysis.debug.ResultCallback;
import app.startup.analysis.debug.adapter.EventRecordAdapter;
import app.startup.res.FileUtil;
import app.startup.res.JsonUtil;

import java.util.List;

public class EventBrowseActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public EventRecordAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JsonUtil.activityEventBrowse);
        initViews();
        DebugEventManager.getInstance().onBrowseCreated();
    }

    public final void loadEvents() {
        DebugEventManager.getInstance().loadEventRecords(new ResultCallback<List<EventRecord>>() {
            @Override
            public void onResult(final List<EventRecord> records) {
                // The callback may arrive on another thread, so the adapter update is posted to
                // the UI thread. The null check skips the update if no adapter is set.
                EventBrowseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setData(records);
                        }
                    }
                });
            }
        });
    }

    public final void initViews() {
        findViewById(FileUtil.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBrowseActivity.this.onBackPressed();
            }
        });

        findViewById(FileUtil.selectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventBrowseActivity.this, EventSelectActivity.class);
                EventBrowseActivity.this.startActivity(intent);
                // This screen finishes, so leaving the select screen does not come back here.
                EventBrowseActivity.this.finish();
            }
        });

        // The adapter is attached before loadEvents runs, so the first result has an adapter to
        // receive it.
        adapter = new EventRecordAdapter();
        recyclerView = findViewById(FileUtil.eventRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        loadEvents();

        findViewById(FileUtil.clearBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugEventManager.getInstance().clearEventRecords();
                // Reloads right after clearing, so the list shows whatever the manager still
                // holds.
                EventBrowseActivity.this.loadEvents();
            }
        });
    }
}
