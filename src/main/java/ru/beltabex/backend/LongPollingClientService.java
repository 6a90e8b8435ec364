/*
 * Android service that, once started, polls the server's get endpoint with the device id on a
 * background task and rebroadcasts every successful response body to LongPollingObservable.
 * onStartCommand builds the connectivity checker, the shared broadcast intent and an OkHttp
 * client, then calls connect(), which first tears down any previous loop before starting a new
 * LPAsyncTask. The loop's pace follows app state: 20 s waits while the app is not resumed, offline
 * or below user-auth status, and 2 s between requests otherwise. disconnect() sets isEnd and
 * cancels both OkHttp calls and the task; onDestroy calls it, and binding returns a LocalBinder
 * exposing the instance.
 */
package ru.beltabex.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.InternetStatus;
import ru.beltabex.util.LPAsyncTask;

/*
 * Long Poling client realisation
 */
public class LongPollingClientService extends Service {

    private static final String TAG = LongPollingClientService.class.getSimpleName();
    private static final String URL_LONG_POLLING_SERVER =
            ChocoApplication.BASE_SERVER_API_URL + "a-lpool_init/";

    /**
     * Starting value of sleepTime, the delay in ms between attempts in getActivateInfo.
     */
    private static final int SLEEP_ACTIVATE_1ST = 500;
    private static final int SLEEP_ACTIVATE_MORE = 5000;

    /**
     * Created in onStartCommand; the polling loop reads isOnline from it on each pass.
     */
    private InternetStatus mInternetStatus;
    private OkHttpClient okHttpClient;

    /**
     * A no-argument Handler binds to the constructing thread's Looper, which for a service is the
     * main thread, so posted broadcasts run there rather than on the worker.
     */
    private final Handler mhandler = new Handler();

    /**
     * One intent reused for every broadcast; each notification overwrites its data extra.
     */
    private Intent mIntent;

    /**
     * Set by disconnect and cleared by connect; the loop checks it after every pass, so it stops
     * even if cancellation is missed.
     */
    private boolean isEnd = false;

    private LPAsyncTask<Void, Void, Void> mConnectionThread;
    private long sleepTime = SLEEP_ACTIVATE_1ST;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Service binder */
    public class LocalBinder extends Binder {
        /**
         * Lets a bound client call disconnect or sendHttp on this running instance.
         */
        public LongPollingClientService getService() {
            return LongPollingClientService.this;
        }
    }

    /** Binder */
    private final IBinder binder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the base class's start mode, so the platform's default restart behaviour
        // applies.
        int res = super.onStartCommand(intent, flags, startId);

        // Every start command rebuilds these objects and restarts the loop.
        mInternetStatus = new InternetStatus(this);
        mIntent = new Intent(LongPollingObservable.BROADCAST_ACTION);
        // Limiting the intent to this package keeps other apps from receiving the polled data.
        mIntent.setPackage(getPackageName());

        // Only the connect timeout is set, in milliseconds from a resource; read and write
        // timeouts keep OkHttp's defaults.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(getResources().getInteger(R.integer.long_poling_connection_timeout), TimeUnit.MILLISECONDS)
                .build();

        // connect() cancels any running loop first, so repeated starts leave one loop.
        connect();
        return res;
    }

    /**
     * Send Broadcast to Observable
     */
    private void notifyObservers(final String jsonArrayDatas) {
        // putExtra and sendBroadcast both run on the handler's thread, so writes to the shared
        // intent are serialized instead of racing between worker passes.
        mhandler.post(new Runnable() {

            @Override
            public void run() {
                mIntent.putExtra(LongPollingObservable.EXP_DATA, jsonArrayDatas);
                sendBroadcast(mIntent);
            }
        });
    }

    /**
     * Получение активации
     */
    private JSONObject getActivateInfo() {
        // Repeats the request every sleepTime ms until errno is 0 or mConnectionThread is
        // cancelled; the returned JSON is from the last response seen, so it may be null or belong
        // to a failed attempt.
        JSONObject jsResult = null;

        // Starts at -1 so the loop runs until a response sets it to 0; while in background errNo
        // keeps its previous value.
        int errNo = -1;
        ChocoResponse response = null;

        while (!mConnectionThread.isCancelled()) {
            // Повтор каждые sleepTime мс, пока сервер не вернёт errno == 0
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }

            // Checked again after the sleep because cancel(true) interrupts the sleep, and the
            // swallowed exception would otherwise fall through to a request.
            if (mConnectionThread.isCancelled())
                return jsResult;

            try {
                if (ChocoApplication.getInstance().isResumed()) {
                    Log.d("TEST", "Try to connect longpolling server");
                    response = ChocoApplication.getInstance().getAccountService().httpRequestWrapper(
                            ChocoApplication.BASE_SERVER_API_URL + "get/?key=" + ChocoApplication.android_id, null, false);

                    Log.d("TEST", "longpolling server response:" + response.strServerResponse);

                    errNo = response.errno;
                    jsResult = response.jsResponse;
                } else {
                    Log.d(TAG, "getActivateInfo: application is in background");
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            if (errNo == 0)
                break;

        }

        return jsResult;
    }

    /**
     * Connect to LongPolling server
     */
    private void connect() {
        // disconnect() sets isEnd to true, so it must be reset next or the new loop would stop
        // after one pass.
        disconnect();
        isEnd = false;
        mConnectionThread = new LPAsyncTask<Void, Void, Void>(null) {

            @Override
            protected Void doInBackground(Void... params) {
                // Waits 20 s while the app is not resumed, offline or not signed in.
                // Otherwise waits 2 s before each request. After an exception it pauses 500 ms.
                while (!isCancelled()) {
                    try {
                        // Do not request if the application is hidden from user, offline or not ready
                        if ((ChocoApplication.getInstance() == null || !ChocoApplication.getInstance().isResumed()) ||
                                !mInternetStatus.isOnline() ||
                                ChocoApplication.getInstance().getApplicationStatus() < ChocoApplication.APP_STATUS_USER_AUTH) {
                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException e) {
                            }

                            if (isCancelled())
                                return null;
                        } else {
                            // do not request more than once per 2 seconds
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }

                            // Only responses with ok set are forwarded; failures are dropped and
                            // the loop retries after the next 2 s wait.
                            ChocoResponse resp = ChocoApplication.getInstance().getAccountService().getHttpUtil().httpRequestWrapper(
                                    ChocoApplication.BASE_SERVER_API_URL + "get/?key=" + ChocoApplication.android_id, null, 0, R.string.err_unknown, "lp", false);

                            if (resp.ok) {
                                // LPOOL OK notify
                                notifyObservers(resp.strServerResponse);
                            }
                        }

                    } catch (Exception e) {
                        // Any exception, including a null application instance, lands here; the
                        // 500 ms pause keeps a repeating failure from spinning.
                        e.printStackTrace();

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                        }
                    }

                    if (isEnd)
                        break;
                }
                return null;
            }

        };

        mConnectionThread.executeInThreadPool();
    }

    /**
     * Safe to call before onStartCommand: both fields are null-checked.
     */
    public void disconnect() {
        isEnd = true;
        if (okHttpClient != null)
            okHttpClient.dispatcher().cancelAll();
        // cancel(true) interrupts the worker, which ends any sleep early so isCancelled is seen
        // promptly.
        if (mConnectionThread != null)
            mConnectionThread.cancel(true);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Отправить HTTP запрос на сервер
     *
     * @param url URL
     * @return тело ответа сервера или пустая строка при ошибке
     */
    public String sendHttp(String url) {

        // Stays empty when the call throws, including when okHttpClient is still null before the
        // service was started.
        String str = "";

        Request request = new Request.Builder().url(url).build();

        try {
            // execute() blocks until the response arrives, so callers must not use this on the
            // main thread.
            Response response = okHttpClient.newCall(request).execute();

            // Reads the whole body into memory as a string.
            str = response.body().string();

        } catch (Exception e) {
        }

        return str;

    }


}
