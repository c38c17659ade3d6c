/*
 * Runs a job off the caller's thread: execute stores the input and calls onPreExecute, then a new
 * thread computes result and posts an empty message so onPostExecute receives it.
 */
package app.theme;

import android.os.Handler;
import android.os.Message;

public abstract class BackgroundTask<T1, T2> implements Runnable {
    T1 input;
    T2 result;
    public final int code = 0;

    protected abstract T2 doInBackground(T1 input);

    protected abstract void onPreExecute();

    protected abstract void onPostExecute(T2 result);


    /**
     * Created with the task, so it binds to the constructing thread's Looper, where onPostExecute
     * runs.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            onPostExecute(result);
        }
    };


    @Override
    public void run() {
        // 1. 백그라운드 작업을 수행한다.
        result = doInBackground(input);

        // 2. message를 전송한다.
        handler.sendEmptyMessage(code);
    }

    public final void execute(T1 input) {
        // 1. 백그라운드 작업이 동작하기전에 수행할 일들을 진행한다.
        this.input = input;
        onPreExecute();

        // 2. 백그라운드에서 동작할 스레드를 생성한다.
        new Thread(this).start();
    }
}
