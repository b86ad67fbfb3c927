/*
 * Sends each log message to Android's logcat at a level chosen by logType. When a TextView has
 * been bound, the message is also appended to it through uiHandler, scrolling so the newest line
 * stays visible. The view is held through a WeakReference so the logger does not keep it alive;
 * bindView replaces any earlier view.
 */
package com.car.jt808service.ftp;

import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.car.log.Logger;

import java.lang.ref.WeakReference;

/**
 * 在界面中显示出日志的类
 */
public final class TextViewLogger extends Logger {

    public static void bindView(TextView view) {
        logView       = new WeakReference<>(view);
        view.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected final void write(int logType, final String tag,String msg, Exception exception) {
        // Types 1 to 3 map to debug, info and warn; any other value, 0 included, logs as error.
        switch (logType){
            case 3:
                Log.w(tag,msg,exception);
                break;
            case 2:
                Log.i(tag,msg,exception);
                break;
            case 1:
                Log.d(tag,msg,exception);
                break;
            default:
                Log.e(tag,msg,exception);
                break;
        }

        if (logView != null) {
            final TextView view = logView.get();
            // A view that has been garbage collected is skipped without clearing logView.
            if (view != null) {
                final StringBuffer line = new StringBuffer();
                line.append(tag).append(":").append(msg);
                if(exception != null)
                    line.append(exception);
                line.append("\n");

                // View updates are posted to uiHandler, so the TextView is touched only on that
                // handler's thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.append(line.toString());
                        // The scroll target is content height minus view height: 30 lines of 20 px
                        // in a 400 px view scroll to 200.
                        int offset=view.getLineCount()*view.getLineHeight();
                        if(offset>view.getHeight()){
                            view.scrollTo(0,offset-view.getHeight());
                        }
                    }
                });
            }
        }
    }

//--------------------------------------------------------------------------------------------------

    private static Handler uiHandler = new Handler();
    /**
     * Null until bindView runs; until then write logs only to logcat.
     */
    private static WeakReference<TextView> logView = null;

}
