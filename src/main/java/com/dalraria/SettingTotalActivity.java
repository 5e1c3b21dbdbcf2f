/*
 * Settings screen with a toolbar whose up arrow finishes it and two entries, each starting its own
 * activity. The change-password entry is shown or removed by PreferenceUtil.IsShowChangePassword,
 * read once in onCreate, so a change while the screen is open shows only after it is created
 * again.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.util.PreferenceUtil;

/**
 * Settings: change password (when the server allows it) and diagnosis.
 */
public class SettingTotalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_total);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        TextView changePassword = findViewById(R.id.changePassword);
        // GONE rather than INVISIBLE, so the hidden entry takes no room in the layout.
        changePassword.setVisibility(PreferenceUtil.IsShowChangePassword() ? View.VISIBLE : View.GONE);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
            }
        });
        findViewById(R.id.diagnosis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), DiagnosisActivity.class));
            }
        });
    }

    /**
     * Every item counts as handled; only home finishes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
