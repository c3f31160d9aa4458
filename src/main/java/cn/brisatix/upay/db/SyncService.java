/*
 * Runs an hourly background loop that pushes the locally stored records to the server and deletes
 * the ones the server answers with either of two accepted codes. Every start command adds another
 * loop thread; all loops share the helper created in onCreate and the running flag, which
 * onDestroy clears before closing the helper. Records are sent one at a time, highest index first,
 * with a three-second pause before each.
 */
package cn.brisatix.upay.db;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.network.PayApi;
import cn.brisatix.upay.util.AppLogger;

import java.util.Calendar;
import java.util.List;

public class SyncService extends Service {

    private final String logTag = getClass().getSimpleName();

    /**
     * The only stop signal for every SyncThread. It is read only between hourly sleeps.
     */
    private volatile boolean running = true;

    /**
     * Created in onCreate and closed in onDestroy; the sync threads read and delete through it.
     */
    private FenvetixDatabaseHelper dbHelper;



    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new FenvetixDatabaseHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The outer thread only starts a SyncThread and ends, so the loop runs off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SyncThread().start();
            }
        }).start();

        return super.onStartCommand(intent, flags, startId);
    }

    // Uploads the records recursively from the end of the list towards the start.
    private void uploadFrom(int num,  List<Data> datas){
        // Decrementing first turns the list size into the last index: with 2 records the calls
        // handle indices 1 and 0, and a third call with -1 only sleeps and stops.
        num--;

        AppLogger.e(logTag, "----数据索引:--"+num+"----");

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(num>=0){
            Data data = datas.get(num);
            AppLogger.e(logTag, "----上传到服务器---");
            HttpResult result = PayApi.syncToServer(data);

            AppLogger.e(logTag, "----应答码---" + result.getCode() + "----");

            // Only these two response codes delete the row; any other code keeps it for the next
            // hourly pass.
            if(result.getCode() == 50003 || result.getCode() == 10000){
                AppLogger.e(logTag, "----删除本条记录------");

                dbHelper.delete(data.getId());
            }

            // Recursion depth equals the number of records in the list.
            this.uploadFrom(num, datas);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
        dbHelper.close();
    }


    class SyncThread extends Thread{
        @Override
        public void run() {
            super.run();

            while (running){
                try {

                    AppLogger.e(logTag, "----同步线程运行SyncThread------" +
                            Calendar.getInstance().getTime());

                    // The loop waits the full hour before its first query, so nothing is uploaded
                    // right after the service starts.
                    sleep(3600000);

                    List<Data> datas = dbHelper.query();

                    int num = datas.size();

                    AppLogger.e(logTag, "----查询数据库：数据条数--" + num + "----" +
                            Calendar.getInstance().getTime());

                    if(num>0) {
                        uploadFrom(num, datas);
                    }

                } catch (Exception e) {
                    // Any exception in a pass, including one from the upload, is printed and the
                    // loop carries on to the next hour while running stays true.
                    e.printStackTrace();
                }
            }
        }
    }
}
