/*
 * Bluetooth printer pairing screen on the base class, with the Bluetooth section behind a toggle.
 * The section starts hidden; turning the toggle on shows it and rescans, and turning it off only
 * hides it. onViewCreated also starts a scan whatever the toggle shows, so discovery can run while
 * the list is hidden. A paired printer's address and name are saved through AppConfig and shown as
 * chosen, and a failed pair rescans at once.
 */
package cn.brisatix.upay.setting;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brisatix.upay.AppConfig;
import cn.brisatix.upay.widget.togglebtn.ToggleButton;

public class PrinterSettingFragment extends BluetoothPairFragment {
    private ToggleButton toggleButton;
    private RelativeLayout chosenLayout;
    private TextView chosenText;
    private ImageView refreshImage;
    private ListView listView;
    private LinearLayout bluetoothLayout;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =inflater.inflate(resources.getLayout("upay_fragment_setting_printer"), container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        toggleButton = (ToggleButton)view.findViewById(resources.getId("tbPrinter"));
        bluetoothLayout = (LinearLayout) view.findViewById(resources.getId("llBlueTooth"));

        toggleButton.setOnToggleChanged(new ToggleButton.OnToggleListener() {
            @Override public void onToggle(boolean on) {
                // Turning off only hides the section; any running discovery continues and the
                // device list keeps updating.
                if(!on) bluetoothLayout.setVisibility(View.GONE);
                else{
                    bluetoothLayout.setVisibility(View.VISIBLE);
                    startRefresh();
                }
            }
        });




        chosenLayout = (RelativeLayout) view.findViewById(resources.getId("rlChosen"));
        chosenText = (TextView)view.findViewById(resources.getId("tvChosen"));
        refreshImage = (ImageView)view.findViewById(resources.getId("imgRefresh"));
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startRefresh();
            }
        });

        listView = (ListView)view.findViewById(resources.getId("lvDevices"));
        // Assigned before the scan in onViewCreated, since startScan and the receiver both notify
        // it.
        deviceAdapter = new DeviceAdapter();
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // The section is hidden here without reading the toggle's state, so it stays hidden until
        // the toggle reports on.
        bluetoothLayout.setVisibility(View.GONE);
        showSavedPrinter();
    }



    /**
     * Unlike the POS screen there is no divider; only the chosen row follows whether a printer
     * name is saved.
     */
    private void showSavedPrinter() {
        String printerName = AppConfig.getPrinterName(getActivity());
        if (!TextUtils.isEmpty(printerName)) {
            chosenLayout.setVisibility(View.VISIBLE);
            chosenText.setText(printerName);
        }else{
            chosenLayout.setVisibility(View.GONE);
        }
    }


    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has built the views, so refreshImage and deviceAdapter are set
        // when scanning starts.
        startRefresh();
    }

    private void startRefresh() {
        // The spin is cleared in onDiscoveryFinished, so each refresh restarts it until the new
        // discovery ends.
        startLoadingAnimation(refreshImage);
        enableBluetooth();
        startScan();
    }



    /**
     * Reached both from a tap on an already-bonded device and from a successful pairing poll.
     */
    @Override void onDevicePaired(BluetoothDevice device) {
        chosenText.setText(device.getName());
        chosenLayout.setVisibility(View.VISIBLE);
        // Stores the printer's address and name, which showSavedPrinter reads on the next view
        // build.
        AppConfig.setPrinterMac(getActivity(), device.getAddress(), device.getName());
    }

    @Override
    String getNamePrefix() {
        return "";
    }

    @Override void onDiscoveryFinished() {
        refreshImage.clearAnimation();
    }



    @Override void onPairFailed() {
        // Rescans immediately after a pairing timeout, with no delay.
        startRefresh();
    }
}
