/*
 * Consent screen that shows the agreement text with two tappable links and scales its image,
 * buttons and title to the screen. On acceptance it stores consent and the policy version in
 * preferences, then opens LoginActivity with the login details it was given. Refusing just closes
 * the screen. onResume replaces the update date set in onCreate with the date HttpClient returns
 * for the stored version.
 */
package com.dalraria;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalraria.util.HttpClient;
import com.dalraria.util.PreferenceUtil;

public class PrivacyActivity extends BaseActivity {

    private String privacyVersion; /* privacy version stored on acceptance, 'newest' unless an original version is passed in */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        TextView tvUpdateDate = findViewById(R.id.updateDate);
        /*
            show the update date and keep the original version only when both updateDate and
            originalVersion are passed in, otherwise hide the update info.
            */
        if (getIntent().hasExtra("updateDate") && getIntent().hasExtra("originalVersion")) {
            String updateDate = getIntent().getStringExtra("updateDate");
            privacyVersion = getIntent().getStringExtra("originalVersion");
            tvUpdateDate.setText(updateDate);
            tvUpdateDate.setVisibility(View.VISIBLE);
        } else {
            tvUpdateDate.setVisibility(View.GONE);
            privacyVersion = "newest";
        }

        // Each extra defaults to an empty string, 0 or false when absent; these defaults decide
        // below which extras are forwarded to LoginActivity.
        String pass = "";

        if (getIntent().hasExtra("password"))
            pass = getIntent().getStringExtra("password");

        String userName = "";
        if (getIntent().hasExtra("username"))
            userName = getIntent().getStringExtra("username");

        String custId = "";
        if (getIntent().hasExtra("customerId"))
            custId = getIntent().getStringExtra("customerId");

        Integer styleId = 0;
        if (getIntent().hasExtra("UIStyle"))
            styleId = getIntent().getIntExtra("UIStyle",0);

        boolean isManual = false;
        if (getIntent().hasExtra("IsManual"))
            isManual = getIntent().getBooleanExtra("IsManual", false);

        // Final copies let the anonymous click listener capture the values.
        final String oldPass = pass;
        final String oldUsername = userName;
        final String oldCustomerId = custId;
        final Integer style = styleId;
        final boolean manualLogin = isManual;

        final TextView title = findViewById(R.id.textTitle);
        final Button btnOK = findViewById(R.id.buttonAccept);
        final Button btnCancel = findViewById(R.id.buttonRefuse);

        // When BuildConfig.SUPPORT_APPEX is set the title gets a fixed color; otherwise it uses
        // the main theme color.
        if (BuildConfig.SUPPORT_APPEX) {
            title.setTextColor(Color.parseColor("#FF354052"));
        } else {
            title.setTextColor(getResources().getColor(R.color.mainColor));
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageView userImage = findViewById(R.id.imagePrivacy);
        ViewGroup.LayoutParams layoutParams = userImage.getLayoutParams();
        // The image is 1/7 of the screen width at a 72:78 ratio, e.g. 1080 px gives 154 by 166.
        layoutParams.width = metrics.widthPixels / 7;
        layoutParams.height = (layoutParams.width * 78 / 72);
        userImage.requestLayout();

        // The buttons are 2/5 of the width and a third as tall, e.g. 1080 px gives 432 by 144;
        // Cancel copies OK's size.
        btnOK.getLayoutParams().width = 2 * metrics.widthPixels / 5;
        btnOK.getLayoutParams().height = btnOK.getLayoutParams().width / 3;
        btnCancel.getLayoutParams().width = btnOK.getLayoutParams().width;
        btnCancel.getLayoutParams().height = btnOK.getLayoutParams().height;
        btnOK.requestLayout();
        btnCancel.requestLayout();

        // The cast requires the title to sit in a LinearLayout; its top margin is 1/25 of the
        // screen height.
        final LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleParams.setMargins(0, metrics.heightPixels / 25, 0, 0);
        title.requestLayout();

        TextView text = findViewById(R.id.textContent);
        text.getLayoutParams().width = metrics.widthPixels * 9 / 10;
        text.requestLayout();

        // Screens 240 px tall or less get smaller title text, tighter lines and narrower buttons
        // biased toward the bottom; these casts require the buttons to sit in a ConstraintLayout.
        if (metrics.heightPixels <= 240) {

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() - 3);
            text.setLineSpacing(text.getLineSpacingExtra() - 5, text.getLineSpacingMultiplier());
            ConstraintLayout.LayoutParams cParams = (ConstraintLayout.LayoutParams) btnOK.getLayoutParams();
            cParams.width = metrics.widthPixels * 2 / 6;
            // cParams is the same object btnOK returns, so this reads the width just set, e.g. a
            // 320 px wide screen gives 106 wide and 35 tall.
            cParams.height = btnOK.getLayoutParams().width / 3;
            cParams.verticalBias = 0.95f;
            btnOK.setLayoutParams(cParams);
            cParams = (ConstraintLayout.LayoutParams) btnCancel.getLayoutParams();
            cParams.width = metrics.widthPixels * 2 / 6;
            cParams.height = btnCancel.getLayoutParams().width / 3;
            cParams.verticalBias = 0.95f;
            btnCancel.setLayoutParams(cParams);
        }
        title.setText(getString(R.string.privacy));

        SetClickableSpan();
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored before LoginActivity starts; privacyVersion is either the
                // passed original version or "newest".
                PreferenceUtil.setValue("ACCEPTPOLICY", "1");
                PreferenceUtil.clearFirstRunning();
                PreferenceUtil.setValue("PRIVACY_VER", privacyVersion);
                Intent intent = new Intent();
                // Empty strings and a style of 0 are not forwarded, so LoginActivity sees those
                // extras as absent; IsManual and privacyReturn are always sent.
                if (oldPass.length() > 0)
                    intent.putExtra("password", oldPass);
                if (style != 0)
                    intent.putExtra("UIStyle", style);
                if (oldCustomerId.length() > 0)
                    intent.putExtra("customerId", oldCustomerId);
                if (oldUsername.length() > 0)
                    intent.putExtra("username", oldUsername);
                intent.putExtra("IsManual", manualLogin);
                intent.putExtra("privacyReturn", true);

                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(intent);

                // Finishing after starting LoginActivity removes this screen from the back stack.
                finish();
            }
        });

        // Refuse closes the screen
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView tvUpdateDate = findViewById(R.id.updateDate);
        // Runs after onCreate and on every return, replacing the date taken from the launching
        // Intent; visibility stays as onCreate set it.
        tvUpdateDate.setText(HttpClient.getPrivacyUpdateDate(privacyVersion));
    }

    private void SetClickableSpan() {
        // The text must contain all four markers, or the method returns and the content keeps its
        // layout text.
        CharSequence s = getText(R.string.privacy_con);
        if (s == null) {
            return;
        }

        String str = s.toString();

        // Markers around the agreement link and the policy link in the text
        String tag1 = "nbsps;";
        String tag2 = "nbspe;";
        String tag3 = "sbsps;";
        String tag4 = "sbspe;";


        // Get marker positions
        int tag1_s = str.indexOf(tag1);
        int tag1_e = str.indexOf(tag2);

        int tag2_s = str.indexOf(tag3);
        int tag2_e = str.indexOf(tag4);

        // The offsets below assume one of each marker, in this order: agreement start, agreement
        // end, policy start, policy end.
        if (tag1_s == -1 || tag1_e == -1 || tag2_s == -1 || tag2_e == -1) {
            return;
        }

        // Remove the markers; the span offsets below are shifted by the removed marker lengths
        str = str.replace("nbsps;", "").replace("nbspe;", "").replace("sbsps;", "").replace("sbspe;", "");

        SpannableString spannableString = new SpannableString(str);

        // Clickable link to the user agreement
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("type", "agreement");
                intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                startActivity(intent);
            }

        };
        // No marker precedes the agreement start, so it keeps its index, while its end moves back
        // by one 6-character marker. E.g. "xnbsps;ABnbspe;ysbsps;CDsbspe;" turns 1..9 into 1..3,
        // covering "AB" in "xAByCD".
        spannableString.setSpan(clickSpan, tag1_s, tag1_e - tag1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set color for user license
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.mainColor));
        spannableString.setSpan(colorSpan1, tag1_s, tag1_e - tag1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Clickable link to the privacy policy
        ClickableSpan clickSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("type", "policy");
                intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                startActivity(intent);
            }
        };
        // The policy start moves back by the two markers before it and its end by three; in the
        // same example 16..24 becomes 4..6, covering "CD".
        spannableString.setSpan(clickSpan2, tag2_s -tag1.length() - tag2.length(), tag2_e - tag1.length() -tag2.length()-tag3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set color for privacy policy
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.mainColor));
        spannableString.setSpan(colorSpan2, tag2_s -tag1.length() - tag2.length(), tag2_e - tag1.length() -tag2.length()-tag3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textPrivacy = findViewById(R.id.textContent);
        textPrivacy.setText(spannableString);

        // Make the links in the text clickable
        textPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
