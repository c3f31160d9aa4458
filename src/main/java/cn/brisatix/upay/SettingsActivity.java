/*
 * Shows the settings screen: the store name from the store_name extra, and a radio group that
 * swaps between POS and printer setting fragments. It opens on the POS fragment. Every radio
 * change builds a fresh fragment that replaces whatever is in rl_fragment_container. MainActivity
 * opens this screen with request code 9 when no MPOS MAC is saved.
 */
package cn.brisatix.upay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brisatix.upay.setting.BluetoothPairFragment;
import cn.brisatix.upay.setting.PosSettingFragment;
import cn.brisatix.upay.setting.PrinterSettingFragment;

public class SettingsActivity extends ThemedActivity {

    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resourceHelper.getLayout(padLayout ? "upay_activity_setting" : "upay_activity_setting_phone"));
        initViews();
    }

    private void initViews() {
        TextView tvStoreName = (TextView) findViewById(resourceHelper.getId("tvStoreName"));
        Intent intent = getIntent();
        // A missing or empty name keeps the layout's own text.
        if (null != intent && intent.hasExtra("store_name")) {
            String name = intent.getStringExtra("store_name");
            if (!TextUtils.isEmpty(name)) {
                tvStoreName.setText(name);
            }
        }
        radioGroup = (RadioGroup) findViewById(resourceHelper.getId("radioGroup"));
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showFragment(checkedId);
            }
        });
        findViewById(resourceHelper.getId("btnBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Called directly rather than through the listener, so the POS fragment shows whatever the
        // group's initial checked state is.
        showFragment(resourceHelper.getId("rbPos"));
    }

    /**
     * Any id other than rbPos, including -1 from a cleared group, selects the printer fragment. A
     * new instance is created on each change.
     */
    private void showFragment(int id) {
        BluetoothPairFragment fragment;
        if (id == resourceHelper.getId("rbPos")) {
            fragment = new PosSettingFragment();
        } else {
            fragment = new PrinterSettingFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(resourceHelper.getId("rl_fragment_container"), fragment).commit();
    }
}
