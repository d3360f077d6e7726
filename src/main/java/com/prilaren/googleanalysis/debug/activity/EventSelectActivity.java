/*
 * Debug settings screen for recorded events. It has two toggle switches, a list of version records
 * whose events can be turned on and off, a version filter dialog and a text search. onCreate
 * finishes at once when DebugConfig is off; otherwise bindViews must run before initViews, because
 * every listener uses the bound views. Changes go to DebugEventManager, which answers through
 * callbacks; each callback posts back to the UI thread and either replaces the adapter's data or
 * refreshes its rows. The float switch also starts or stops FloatViewService and brings the event
 * switch to the same state.
 */
package com.prilaren.googleanalysis.debug.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.googleanalysis.debug.bean.VersionEvent;
import com.prilaren.googleanalysis.debug.bean.VersionRecord;
import com.prilaren.googleanalysis.debug.service.FloatViewService;

import app.startup.analysis.debug.DebugEventManager;
import app.startup.analysis.debug.ResultCallback;
import app.startup.analysis.debug.adapter.VersionRecordAdapter;
import app.startup.analysis.debug.dialog.VersionFilterDialog;
import app.startup.config.DebugConfig;
import app.startup.res.FileUtil;
import app.startup.res.JsonUtil;
import app.startup.util.PermissionUtil;

import java.util.List;

public class EventSelectActivity extends AppCompatActivity {

    public TextView backButton;
    public View floatSwitch;
    public View eventSwitch;
    public TextView filterButton;
    public VersionFilterDialog versionDialog;
    public RecyclerView recyclerView;
    public EditText searchInput;
    public Button searchButton;

    public VersionRecordAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JsonUtil.activityEventSelect);
        // The layout is set before this check, but on early return no views are bound and no
        // listeners exist. onDestroy still works in that case because versionDialog stays null.
        if (!DebugConfig.isEnabled()) {
            finish();
            return;
        }
        bindViews();
        initViews();
    }

    public final void bindViews() {
        backButton = findViewById(FileUtil.backBtn);
        floatSwitch = findViewById(FileUtil.floatSwitch);
        eventSwitch = findViewById(FileUtil.eventSwitch);
        filterButton = findViewById(FileUtil.filterBtn);
        recyclerView = findViewById(FileUtil.versionRecyclerView);
        searchInput = findViewById(FileUtil.searchInput);
        searchButton = findViewById(FileUtil.searchBtn);
        // Drops any focus the search field took when the layout was inflated.
        searchInput.clearFocus();
    }

    public final void initViews() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventSelectActivity.this.onBackPressed();
            }
        });

        // Each switch shows its state through the selected flag, seeded from the values stored in
        // the manager.
        floatSwitch.setSelected(DebugEventManager.getInstance().isFloatSwitchOn());
        floatSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without overlay permission the switch is left unchanged. The request's outcome
                // is handled in onRequestPermissionsResult, and the user has to tap again.
                if (!PermissionUtil.hasOverlayPermission(EventSelectActivity.this)) {
                    PermissionUtil.requestPermission(EventSelectActivity.this, Manifest.permission.SYSTEM_ALERT_WINDOW, 0);
                } else {
                    boolean currentSelect = !floatSwitch.isSelected();
                    if (currentSelect) {
                        // The manager is told first. Its callback refreshes every row through
                        // notifyDataSetChanged on the UI thread.
                        DebugEventManager.getInstance().onFloatSwitchOn(new ResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                EventSelectActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter == null) {
                                            return;
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    } else {
                        DebugEventManager.getInstance().onFloatSwitchOff(new ResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                EventSelectActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter == null) {
                                            return;
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                    // The stored state, the selected flag and the colors are updated right after
                    // the callback is requested, without waiting for it.
                    DebugEventManager.getInstance().setFloatSwitchOn(currentSelect);
                    floatSwitch.setSelected(currentSelect);
                    updateSwitchColors();
                    // When the event switch differs, clicking it runs its own listener, which
                    // flips and stores it. So turning the float switch on also turns events on,
                    // and turning it off turns them off.
                    if (currentSelect != eventSwitch.isSelected()) { //同步n修改
                        eventSwitch.callOnClick();
                    }

                    // A stop request is broadcast first in every case, so turning the switch on
                    // sends a stop and then a start, and turning it off sends only the stop.
                    stopFloatView();
                    if (currentSelect) {
                        startFloatView();
                    }
                }
            }
        });

        eventSwitch.setSelected(DebugEventManager.getInstance().isEventSwitchOn());
        eventSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only the event switch; the float switch is not changed from here.
                boolean currentSelect = !eventSwitch.isSelected();
                DebugEventManager.getInstance().setEventSwitchOn(currentSelect);
                eventSwitch.setSelected(currentSelect);
                updateSwitchColors();
            }
        });
        updateSwitchColors();

        setupEventList();
        setupFilter();
    }

    public final void updateSwitchColors() {
        // Selected switches get one fixed color and unselected ones another. Both switches are
        // repainted on every call.
        floatSwitch.setBackgroundColor(floatSwitch.isSelected() ? Color.parseColor("#06B106") : Color.parseColor("#838282"));
        eventSwitch.setBackgroundColor(eventSwitch.isSelected() ? Color.parseColor("#06B106") : Color.parseColor("#838282"));
    }

    public final void setupEventList() {
        adapter = new VersionRecordAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new VersionRecordAdapter.OnItemClickListener() {
            @Override
            public void onEventClick(VersionRecord versionRecord, VersionEvent event) {
                // An event counts as on only when both its version and the event itself are
                // active. Any other mix activates the event, so tapping an event in an inactive
                // version turns it on.
                if (versionRecord.active && event.active) {
                    DebugEventManager.getInstance().deactivateEvent(event);
                } else {
                    DebugEventManager.getInstance().activateEvent(event);
                }
            }

            @Override
            public void onVersionClick(VersionRecord versionRecord) {
                // An active version is turned off by deactivating only its currently active
                // events. An inactive version is turned on as a whole through its version value.
                if (versionRecord.active) {
                    DebugEventManager.getInstance().deactivateEvents(versionRecord.getActiveEvents());
                } else {
                    DebugEventManager.getInstance().activateVersion(versionRecord.version);
                }
            }
        });

        // Initial load of all version records; the result replaces the adapter's data on the UI
        // thread.
        DebugEventManager.getInstance().loadVersionRecords(new ResultCallback<List<VersionRecord>>() {
            @Override
            public void onResult(final List<VersionRecord> result) {
                EventSelectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null) {
                            return;
                        }
                        adapter.setData(result);
                    }
                });
            }
        });
    }

    public final void setupFilter() {
        // The dialog is built once and reused, so repeated calls only replace its listener.
        if (versionDialog == null) {
            versionDialog = new VersionFilterDialog(this);
        }
        versionDialog.setOnVersionsSelectedListener(new VersionFilterDialog.OnVersionsSelectedListener() {
            @Override
            public void onVersionsSelected(List<String> selectedAppVersions) {
                // The selected versions go straight to the manager, and the filtered list replaces
                // the current one. A later search replaces it again, since both write to the same
                // adapter.
                DebugEventManager.getInstance().filterVersionRecords(selectedAppVersions, new ResultCallback<List<VersionRecord>>() {
                    @Override
                    public void onResult(final List<VersionRecord> result) {
                        EventSelectActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter == null) {
                                    return;
                                }
                                adapter.setData(result);
                            }
                        });
                    }
                });
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                versionDialog.show();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, with no trimming, even when empty. The results
                // replace the list the same way the filter does.
                String query = searchInput.getText().toString();
                DebugEventManager.getInstance().searchVersionRecords(query, new ResultCallback<List<VersionRecord>>() {
                    @Override
                    public void onResult(final List<VersionRecord> result) {
                        EventSelectActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter == null) {
                                    return;
                                }
                                adapter.setData(result);
                            }
                        });
                    }
                });
            }
        });
    }

    public final void startFloatView() {
        // An explicit intent; if the service is already running, startService delivers a new start
        // command rather than a second instance.
        Intent service = new Intent(this, FloatViewService.class);
        startService(service);   // 启动悬浮窗涉及的service服务
    }

    public final void stopFloatView() {
        Intent intent = new Intent();
        // Broadcast with this action and a stop extra set to true. Whatever receiver is registered
        // for the action handles it, and nothing happens if none is registered.
        intent.setAction("action_float_service_op");
        intent.putExtra("stop", true);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed first. The null check covers the early finish in onCreate.
        if (versionDialog != null && versionDialog.isShowing()) {
            versionDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first requested permission is checked, and its state is read again rather than
        // taken from grantResults. When it is still denied, a long toast is shown and the system
        // overlay-permission settings screen opens so the user can grant it by hand.
        if (permissions != null && permissions.length > 0) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "悬浮窗权限申请失败，请手动开启", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(intent);
            }
        }
    }
}
