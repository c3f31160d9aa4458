/*
 * Bluetooth pairing screen for a POS device, using the base class with name prefix "L". It shows
 * the POS name saved in AppConfig, wires the device list and refresh icon, and starts a first scan
 * one second after the views are built. A successful pair saves the device's address and name and
 * marks it as chosen. A failed pair rescans after one second, and the end of discovery stops the
 * refresh spin.
 */
package cn.brisatix.upay.setting;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brisatix.upay.AppConfig;

public class PosSettingFragment extends BluetoothPairFragment {
    private RelativeLayout chosenLayout;
    private TextView chosenText;
    private ImageView refreshImage;
    private ListView listView;
    private View dividerView;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // resources is set in the base onCreate, which runs before onCreateView.
        View view =inflater.inflate(resources.getLayout("upay_fragment_setting_pos"), container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        chosenLayout = (RelativeLayout) view.findViewById(resources.getId("rlChosen"));
        chosenText = (TextView)view.findViewById(resources.getId("tvChosen"));
        refreshImage = (ImageView)view.findViewById(resources.getId("imgRefresh"));
        dividerView = view.findViewById(resources.getId("space"));

        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startRefresh();
            }
        });

        listView = (ListView)view.findViewById(resources.getId("lvDevices"));
        // Assigned before any scan starts, because startScan and the discovery receiver both
        // notify it.
        deviceAdapter = new DeviceAdapter();
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // The chosen row and divider are shown together only when a POS name is saved, and hidden
        // together otherwise.
        showSavedPos();

        // The first scan waits 1000 ms, and the isAdded check skips it if the fragment was removed
        // during that second.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (isAdded()) startRefresh();
            }
        }, 1000);
    }



    private void showSavedPos() {
        String mposName = AppConfig.getMposName(getActivity());
        if (!TextUtils.isEmpty(mposName)) {
            chosenLayout.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            chosenText.setText(mposName);
        }else{
            chosenLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
    }



    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void startRefresh() {
        // Animation starts before scanning and is cleared by onDiscoveryFinished when discovery
        // ends.
        startLoadingAnimation(refreshImage);
        enableBluetooth();
        startScan();
    }

    /**
     * Called both for a tap on an already-bonded device and after a successful pairing poll.
     */
    @Override void onDevicePaired(BluetoothDevice device) {
        chosenText.setText(device.getName());
        chosenLayout.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        // Saves the address and name, which showSavedPos reads back the next time the view is
        // built.
        AppConfig.setMposMac(getActivity(), device.getAddress(), device.getName());
    }

    @Override
    String getNamePrefix() {
        // Only devices whose names start with this prefix are listed, e.g. "L100" is kept and
        // "P100" is dropped.
        return "L";
    }

    @Override void onDiscoveryFinished() {
        refreshImage.clearAnimation();
    }

    @Override void onPairFailed() {
        // Rescans one second after a pairing timeout.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                startRefresh();
            }
        }, 1000);
    }
}
