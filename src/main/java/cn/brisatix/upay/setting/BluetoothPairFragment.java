/*
 * Lists nearby Bluetooth devices whose names pass a prefix filter supplied by a subclass, and
 * pairs with the one the user taps. onCreate registers a broadcast receiver. startScan restarts
 * discovery and refills the shared devices list with bonded matches, each ACTION_FOUND broadcast
 * appends new matches, and DeviceAdapter renders the list. Tapping an unbonded device calls
 * createBond through reflection and starts a PairingThread that polls the bonded set. That thread
 * posts to handler, which dismisses the progress dialog and calls onDevicePaired or onPairFailed
 * on the handler's thread. Subclasses have to assign deviceAdapter before a scan or broadcast
 * arrives, because both call notifyDataSetChanged on it.
 */
package cn.brisatix.upay.setting;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisatix.upay.util.ResourceHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public abstract class BluetoothPairFragment extends Fragment {
    protected ResourceHelper resources;
    /**
     * Obtained once when the fragment is constructed and used for scanning, enabling and every
     * bonded-state lookup.
     */
    protected BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    protected DeviceAdapter deviceAdapter;
    /**
     * Backing list for DeviceAdapter, shared by startScan, the receiver and row binding; startScan
     * clears and refills it and the receiver appends to it.
     */
    protected ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Static, so it holds the prefix of whichever instance last ran onCreate; matchesPrefix reads
     * it for both bonded and discovered devices.
     */
    static String namePrefix;
    private ProgressDialog progressDialog;


    /**
     * Bond-state, scan-mode and adapter-state broadcasts also arrive here through the filter but
     * match neither branch and are ignored.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device is added only if it has a non-empty name passing the prefix and is not
                // already listed; e.g. a second ACTION_FOUND for the same device leaves the list
                // size unchanged.
                if (matchesPrefix(device.getName()) && devices.indexOf(device) == -1)
                    devices.add(device);
                // Runs even when nothing was added, so the list redraws on every found broadcast.
                deviceAdapter.notifyDataSetChanged();
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Subclasses stop their refresh animation here.
                onDiscoveryFinished();
            }
        }
    };

    abstract void onDiscoveryFinished();
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BluetoothDevice device = deviceAdapter.getDevice(position);
            // Bonded devices go straight to onDevicePaired; unbonded ones start asynchronous
            // pairing whose outcome arrives later through handler.
            if (!isBonded(device))
                pair(device);
            else {
                onDevicePaired(device);
            }
            deviceAdapter.notifyDataSetChanged();
        }
    };



    abstract void onDevicePaired(BluetoothDevice device);
    abstract void onPairFailed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = new ResourceHelper(getActivity().getPackageName());
        namePrefix = getNamePrefix();
        // Registered against the activity here and unregistered in onDestroy, so registration
        // spans the whole fragment lifetime.
        registerDiscoveryReceiver();
    }

    protected void enableBluetooth() {
        // Only asks to enable when the adapter is off; an adapter that is already on is left
        // alone.
        if(!bluetoothAdapter.isEnabled()) bluetoothAdapter.enable();
    }



    private void registerDiscoveryReceiver() {
        /*Register the BroadcastReceiver */
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(discoveryReceiver, filter);
    }


    protected void startScan() {
        // Cancelling first makes each call restart discovery rather than leave an earlier run
        // going.
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
        // The list is rebuilt with bonded matches first, so already-paired devices show before
        // discovery results arrive.
        devices.clear();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if(null != bondedDevices &&
                bondedDevices.size()>0){
            for (BluetoothDevice device : bondedDevices) {
                if (matchesPrefix(device.getName()))
                    devices.add(device);
            }
        }
        deviceAdapter.notifyDataSetChanged();
    }

    abstract String getNamePrefix();


    protected void startLoadingAnimation(ImageView imageView) {
        Animation rotate = AnimationUtils.loadAnimation(getActivity(),
                resources.getAnim("brisatix_img_loading") );
        rotate.setInterpolator(new DecelerateInterpolator());
        imageView.startAnimation(rotate);
    }



    //配对
    private void pair(BluetoothDevice device) {
        // The dialog and polling thread start before createBond, so the pairing timeout counts
        // from this point.
        showPairingDialog(device);
        try {
            Class<?> btDeviceClass = device.getClass();
            // createBond is looked up by name and invoked reflectively; any exception is only
            // printed, and PairingThread then reports failure at its timeout unless the device
            // bonds anyway.
            Method createBondMethod = btDeviceClass.getMethod("createBond");
            createBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPairingDialog(BluetoothDevice device) {
        // The field is replaced on each pairing attempt, so handler dismisses the dialog of the
        // most recent attempt.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("蓝牙配对");
        progressDialog.setMessage("正在与蓝牙设备" + device.getName() + "配对中");
        progressDialog.show();
        new PairingThread(device).start();
    }

    /**
     * Polls isBonded repeatedly, with no pause, until the device bonds or ten seconds pass, then
     * reports the result through handler as message 0 or 1.
     */
    class PairingThread extends Thread{
        private BluetoothDevice device;
        private boolean paired = false;
        private long startTime = System.currentTimeMillis();
        PairingThread(BluetoothDevice device){
            this.device = device;
        }

        @Override public void run() {
            super.run();
            while(!paired){
                // 10*1000 ms is ten seconds; e.g. started at t=0, the first check past t=10000 ms
                // sends what=1, and setting paired ends the loop.
                if(System.currentTimeMillis() - startTime > 10*1000) {
                    handler.sendEmptyMessage(1);
                    paired = true;
                    return;
                }

                // Once bonded, message 0 carries the device in obj, and the true paired flag stops
                // the loop after this pass.
                paired = isBonded(device);
                if(paired) {
                    Message message = handler.obtainMessage();
                    message.what = 0;
                    message.obj = device;
                    handler.sendMessage(message);
                }
            }
        }
    }



    /**
     * Created during field initialisation with the constructing thread's looper, so PairingThread
     * results are handled there rather than on the worker thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Results that arrive after the fragment is detached are dropped, so callbacks never
            // run without an activity.
            if (!isAdded()) return false;
            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();

                    onDevicePaired((BluetoothDevice)msg.obj);
                    deviceAdapter.notifyDataSetChanged();
                    break;
                // PairingThread sends only 0 and 1, so this branch handles the timeout: it shows a
                // long toast and lets the subclass react.
                default:
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(),
                            "配对可能失败,请到android系统蓝牙设置进行配对",Toast.LENGTH_LONG).show();
                    onPairFailed();
                    break;
            }
            return false;
        }
    });


    class DeviceAdapter extends BaseAdapter{

        public int getCount() {
            return devices.size();
        }

        public BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row view is inflated only when none is recycled; the two text views are cached in
            // its tag and reused on later binds.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(resources.getLayout("upay_item_bluetooth"),null);
                viewHolder.nameView = (TextView)convertView.findViewById(resources.getId("name"));
                viewHolder.stateView = (TextView)convertView.findViewById(resources.getId("state"));
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();
            BluetoothDevice device = getDevice(position);
            viewHolder.nameView.setText(device.getName());
            // The paired label is read from the adapter's bonded set at each bind, so
            // notifyDataSetChanged after pairing updates it.
            viewHolder.stateView.setText(isPairedAddress(device.getAddress())?"已配对" :"未配对");
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return getDevice(position);
        }

        class ViewHolder
        {
            TextView nameView;
            TextView stateView;
        }
    }


    /**
     * Matches by address rather than object identity, and returns false when the bonded set is
     * null or empty.
     */
    private boolean isBonded(BluetoothDevice device) {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        boolean bonded = false;
        if (bondedDevices != null &&
                bondedDevices.size() > 0) {
            for (BluetoothDevice tempdevice : bondedDevices)
                if (tempdevice.getAddress().equals(device.getAddress())) {
                    bonded = true;
                    break;
                }
        }
        return bonded;
    }


    private boolean matchesPrefix(String deviceName) {
        // Null and empty names never match; e.g. with prefix "L", "L200" matches and "M200" does
        // not.
        return !TextUtils.isEmpty(deviceName) && deviceName.startsWith(namePrefix);
    }


    private boolean isPairedAddress(String deviceAddress) {
        boolean ans = false;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            // Iterates over a copy of the bonded set and compares address strings, with the same
            // result rules as isBonded.
            for (BluetoothDevice device : new ArrayList<>(pairedDevices)) {
                if (device.getAddress().equals(deviceAddress)) {
                    ans = true;
                    break;
                }
            }
        }
        return ans;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver from onCreate.
        if(null != discoveryReceiver) getActivity().unregisterReceiver(discoveryReceiver);
    }
}
