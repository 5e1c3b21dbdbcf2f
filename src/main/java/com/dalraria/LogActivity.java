/*
 * Shows log lines in a list grouped under date headers. makeAdapterData turns each raw "date rest"
 * line into flat rows, inserting a date header before the first entry it meets for that date.
 * groupkey remembers which strings are headers. LogAdapter uses groupkey to draw headers and
 * entries with different layouts and to make headers unselectable. The list starts from
 * LogUtil.getLogList(), and the view-all button replaces it with LogUtil.getHisLogForShow().
 */
package com.dalraria;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.dalraria.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class LogActivity extends BaseActivity {

    /**
     * logList holds header and entry rows in display order, while groupkey holds the date strings
     * that count as headers.
     */
    private final List<String> logList = new ArrayList<>();
    private final Set<String> groupkey = new HashSet<>();
    private final LogAdapter adapter = new LogAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        final Button viewAll = findViewById(R.id.viewAll);
        viewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewAll.setTextColor(getResources().getColor(R.color.versionTitle));
                // The button is greyed and disabled after one press, so the history is loaded once
                // per activity instance.
                viewAll.setEnabled(false);
                List<String> history = LogUtil.getHisLogForShow();
                makeAdapterData(history);
                adapter.notifyDataSetChanged();
            }

        });

        ListView listView = findViewById(R.id.listView_list);

        List<String> logTemp = LogUtil.getLogList();
        makeAdapterData(logTemp);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // 点击返回按钮时，关闭Log页面
            finish();
        }
        return true;
    }

    /**
     * Clears both collections and walks the input from last to first. Each line is split at its
     * first space into a date and the rest, and null lines or lines without a space are skipped. A
     * date is added as a header only the first time groupkey sees it. For example, ["d1 a", "d2
     * b", "d2 c"] becomes [d2, c, b, d1, a].
     */
    private void makeAdapterData(List<String> logTemps) {
        logList.clear();
        groupkey.clear();
        ListIterator<String> li = logTemps.listIterator(logTemps.size());
        while (li.hasPrevious()) {
            String tempstr = li.previous();
            if (tempstr != null) {
                String[] dateAndLog = tempstr.split(" ", 2);
                if (dateAndLog.length == 2) {
                    if (groupkey.add(dateAndLog[0])) {
                        logList.add(dateAndLog[0].trim());
                    }
                    logList.add(dateAndLog[1].trim());
                }
            }
        }
    }

    private class LogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logList.size();
        }

        @Override
        public String getItem(int position) {
            return logList.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // A row whose text is in groupkey is a header and is reported as disabled, so it
            // cannot be selected.
            String str = getItem(position);
            if (groupkey.contains(str)) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String dateOrlog = getItem(position);
            View view = convertView;
            // A new view is inflated each time; a log line with fewer than three parts is shown
            // whole.
            if (groupkey.contains(dateOrlog)) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.log_header, null);
                TextView tvDate = view.findViewById(R.id.logDate);
                tvDate.setText(dateOrlog);
                tvDate.setTextColor(0xFF354052);
            } else {
                String logStr = getItem(position);
                if (logStr != null) {
                    // Entry text is split at its first two spaces into time, level and message.
                    // The level picks the text colour and dot: ERROR is red, WARN yellow and
                    // NOTICE green. Any other level keeps the default text colour and leaves the
                    // layout's dot as it is.
                    String[] section = logStr.split(" ", 3);
                    if (section.length == 3) {
                        String time = section[0];
                        String level = section[1];
                        String log = section[2];
                        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.log_item, null);
                        TextView tvLog = view.findViewById(R.id.log_text);
                        ImageView spot = view.findViewById(R.id.point);
                        if (level.contains("ERROR")) {
                            tvLog.setTextColor(0xFFFF5555);
                            spot.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.log_left_circle_red, null));
                        } else if (level.contains("WARN")) {
                            tvLog.setTextColor(0xFFFFB41F);
                            spot.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.log_left_circle_yellow, null));
                        } else if (level.contains("NOTICE")) {
                            tvLog.setTextColor(0xFF6EBC66);
                            spot.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.log_left_circle_green, null));
                        } else {
                            tvLog.setTextColor(0xFF354052);
                        }
                        tvLog.setText(log);
                        TextView tvTime = view.findViewById(R.id.log_time);
                        tvTime.setText(time);
                    } else {
                        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.log_item, null);
                        ((TextView) view.findViewById(R.id.log_text)).setText(logStr);
                    }
                }
            }
            return view;
        }
    }
}
