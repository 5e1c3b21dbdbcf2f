/*
 * Shows one of two legal texts, chosen by the intent's "type" extra, under a toolbar whose up
 * arrow closes the screen. Any type other than "agreement", a missing extra included, shows the
 * privacy policy.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the user agreement (extra type "agreement") or the privacy policy (type "policy").
 */
public class PrivacyDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Comparing with the constant first makes a null extra simply false, so no null check is
        // needed.
        boolean agreement = "agreement".equals(getIntent().getStringExtra("type"));
        TextView title = findViewById(R.id.detailTitle);
        title.setText(agreement ? R.string.user_agreement : R.string.privacy_policy);
        TextView text = findViewById(R.id.detailText);
        text.setText(agreement ? R.string.user_agreement_text : R.string.privacy_policy_text);
    }

    /**
     * Every menu item is reported as handled, so only home does anything and nothing reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
