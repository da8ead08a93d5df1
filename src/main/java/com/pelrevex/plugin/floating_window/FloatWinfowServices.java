/*
 * Shows a draggable overlay window with a running clock; the window is created when a client binds
 * and removed when it unbinds. onBind reads the start position from the intent. initWindow
 * inflates the layout and adds it through WindowManager. initFloating then wires the tap, the
 * close button and the drag handling, and the countdown timer rewrites the text on each tick.
 * Through the binder the client supplies rangeTime and a close listener; the close button only
 * notifies that listener, and the window is removed in onUnbind.
 */
package com.pelrevex.plugin.floating_window;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.PandoraEntryActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FloatWinfowServices extends Service {
    public FloatWinfowServices() {
    }

    public static final String POS_X = "posX";
    public static final String POS_Y = "posY";
    private int x;
    private int y;
    private View mFloatingLayout;
    private WindowManager winManager;
    private WindowManager.LayoutParams wmParams;
    private LayoutInflater inflater;
    private LinearLayout linearLayout;  // 布局部分
    private int mTouchStartX, mTouchStartY;
    private int mTouchCurrentX, mTouchCurrentY;
    private int mStartX, mStartY;
    private int mStopX, mStopY;
    private TextView tv_content;
    private boolean isMove;
    /**
     * Renders the shifted millisecond value as a time of day in the default time zone; the single
     * S prints milliseconds without padding, so 7 ms shows as 7.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:S", Locale.CHINA);
    /**
     * Subtracted from the current clock on each tick; the module sets it to open time minus the
     * given timestamp.
     */
    private long rangeTime = 0;
    /**
     * onFinish restarts the timer, so it keeps going until onUnbind cancels it; 100 ms is the tick
     * interval.
     */
    CountDownTimer countDownTimer = new CountDownTimer(Long.MAX_VALUE, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            // For example, with timestamp 1,000 and open time 5,000, rangeTime is 4,000, so at
            // 7,000 the text is built from 3,000: the timestamp plus 2,000 ms elapsed. A tick
            // before setRangeTime runs uses rangeTime 0 and shows the current time.
            tv_content.setText(dateFormat.format(System.currentTimeMillis() - rangeTime));
        }

        @Override
        public void onFinish() {
            countDownTimer.start();
        }
    };
    private Chronometer chronometer;

    @Override
    public IBinder onBind(Intent intent) {
        // Without an intent the previous x and y stay; missing extras default to 0 and 200.
        if (intent != null) {
            x = intent.getIntExtra(POS_X, 0);
            y = intent.getIntExtra(POS_Y, 200);
        }
        //初始化界面
        initWindow();
        // Must follow initWindow, because it looks up views inside mFloatingLayout, which
        // initWindow inflates.
        initFloating();
        //启动计时器
        countDownTimer.start();
        // The client uses this binder to reach the instance and call setRangeTime and
        // setOnCloseListener.
        return new MyBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        countDownTimer.cancel();
        // Needs onBind to have set winManager and added mFloatingLayout; the timer is cancelled
        // first so it stops updating the detached view.
        winManager.removeView(mFloatingLayout);
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 自定义绑定 类
     */
    public class MyBinder extends Binder {
        public FloatWinfowServices getService() {
            return FloatWinfowServices.this;
        }
    }

    /**
     * 初始化悬浮窗中的控件及其点击、拖动事件
     */
    private void initFloating() {
        linearLayout = mFloatingLayout.findViewById(R.id.line1);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Service context rather than an Activity.
                Intent intent = new Intent(FloatWinfowServices.this, PandoraEntryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        tv_content = mFloatingLayout.findViewById(R.id.tv_content);
        tv_content.setTypeface(Typeface.MONOSPACE);
        mFloatingLayout.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the listener, and does nothing if none is set; the window goes
                // away when the listener unbinds and onUnbind runs.
                if (listener != null) {
                    listener.onCloseFloatClicked();
                }
            }
        });
        // The view has both click and touch listeners; onTouch's return value decides whether the
        // click still fires.
        linearLayout.setOnTouchListener(new FloatingListener());
    }

    /**
     * 在Android的窗体为WindowManager , WindowManager.LayoutParams 这个类的实例用于描述一些窗体的参数属性
     */
    private void initWindow() {
        winManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        //调用方法获得窗体属性 参数对象
        wmParams = getWindowParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // With START|TOP gravity, x and y are pixel offsets from the top-left corner, and the drag
        // handler changes them.
        wmParams.gravity = Gravity.START | Gravity.TOP;
        wmParams.x = x;
        wmParams.y = y;
        //获取浮动窗口视图所在布局
        inflater = LayoutInflater.from(getApplicationContext());
        mFloatingLayout = inflater.inflate(R.layout.remoteview, null);
        //添加mFloatingLayout
        winManager.addView(mFloatingLayout, wmParams);
    }

    /**
     * Generate LayoutParams
     */
    private WindowManager.LayoutParams getWindowParams() {
        wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the window to the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        //设置宽高 可以是实际数值，也可以是MATCH_PARENT,WRAP_CONTENT
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置为透明
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.alpha = 1.0f;

        return wmParams;
    }

    /**
     * Tells a drag from a tap by moving the window with raw screen-coordinate deltas and choosing
     * its return value on release.
     */
    private class FloatingListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    // mTouchStartX/Y is the last position and is updated on every move; mStartX/Y
                    // keeps the press point for the tap-or-drag test on release.
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    //记录按下时在屏幕上的坐标（窗口随手指移动，控件内的坐标几乎不变）
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    //从MOVE开始，上一个坐标是DOWN的touch坐标值，也就是后一个坐标值减去前一个坐标值形成偏移量。
                    wmParams.x += mTouchCurrentX - mTouchStartX;
                    wmParams.y += mTouchCurrentY - mTouchStartY;
                    winManager.updateViewLayout(mFloatingLayout, wmParams);
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    // A shift of 1 pixel or more between press and release counts as a drag; a
                    // release at exactly the press point stays a tap.
                    if (Math.abs(mStartX - mStopX) >= 1 || Math.abs(mStartY - mStopY) >= 1) {
                        isMove = true;
                    }
                    break;
            }

            // Returning true consumes the release before the view's own touch handling, so a drag
            // never reaches onClick; returning false lets the view handle taps and fire the click.
            return isMove;
        }

    }

    private OnCloseFloatListener listener;

    public void setOnCloseListener(OnCloseFloatListener listener) {
        this.listener = listener;
    }

    public void setRangeTime(long rangeTime) {
        this.rangeTime = rangeTime;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
