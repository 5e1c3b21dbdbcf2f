/*
 * Runs a network and orch diagnosis from a start button, showing a spinning loading image while it
 * runs. DiagnosisUtil receives this activity at creation and also as the DoWithDiagnosisResult
 * callback. When results arrive, the callback restores the button. On a password change or an
 * invalid token, it instead redirects to the main screen with an extra naming the case. If the
 * page is recreated while DiagnosisUtil reports a diagnosis in progress, the loading state is
 * shown again.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.interfaces.DoWithDiagnosisResult;
import com.dalraria.util.DiagnosisUtil;
import com.dalraria.util.LogUtil;

public class DiagnosisActivity extends BaseActivity implements DoWithDiagnosisResult {
    private ImageView loadingView;
    private Button btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);

        // Hands each newly created instance to DiagnosisUtil, recreations included.
        DiagnosisUtil.updateActivity(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 启动Diagnosis页面时，右上角不显示ActionBar默认标题，显示左侧返回按钮
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
        // A linear interpolator keeps the rotation at a constant speed, with no easing at the
        // start and end of each turn.
        animation.setInterpolator(new LinearInterpolator());
        loadingView = findViewById(R.id.imageLoading);
        // SUPPORT_APPEX selects which loading image is shown.
        if (BuildConfig.SUPPORT_APPEX) {
            loadingView.setImageResource(R.drawable.ic_loading_us);
        } else{
            loadingView.setImageResource(R.drawable.ic_loading);
        }

        // The loading image stays hidden until a diagnosis starts or is found already running.
        loadingView.setVisibility(View.INVISIBLE);

        btnStart = findViewById(R.id.buttonStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text and disabling the button blocks a second start while a
                // diagnosis runs. doWithDiagnosisResult restores both.
                btnStart.setText("");
                btnStart.setEnabled(false);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startAnimation(animation);
                // Both running flags are always passed as true from here.
                boolean is_rsdwan_running = true;
                boolean is_netmgr_running = true;
                DiagnosisUtil.doDiagnosis(getApplicationContext(), is_rsdwan_running, is_netmgr_running,
                        DiagnosisActivity.this);
            }
        });

        //If the activity is restored and the diagnosis is running, loading view should be recovered.
        if (DiagnosisUtil.IsUIDiagnosisRunning()){
            btnStart.setText("");
            btnStart.setEnabled(false);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(animation);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // 点击返回按钮时，关闭Diagnosis页面
            finish();
        }
        return true;
    }

    @Override
    public void doWithDiagnosisResult(boolean is_orch_connected, boolean is_network_normal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.INVISIBLE);
            btnStart.setText(R.string.diagnosis_start);
            btnStart.setEnabled(true);
            }
        });
    }

    @Override
    public void doCreateChangePassDlg() {
        LogUtil.i(getString(R.string.logout_change_pass));
        Intent intent = new Intent();
        if (BuildConfig.SUPPORT_APPEX) {
            intent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else{
            intent.setClass(getApplicationContext(), MainActivity.class);
        }
        intent.putExtra("ShowChangePassDlg", "1");
        startActivity(intent);
        finish();
    }

    @Override
    public void doLogoutForTokenInvalid(){
        Intent intent = new Intent();
        if (BuildConfig.SUPPORT_APPEX) {
            intent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else{
            intent.setClass(getApplicationContext(), MainActivity.class);
        }
        intent.putExtra("InvalidToken", "1");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
