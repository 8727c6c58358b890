/*
 * Shows toasts at fixed positions on a given Activity and Snackbars that are queued and shown one
 * at a time on whichever activity is resumed when each is requested. init must be registered with
 * the Application before snackbars have a view to attach to; lifecycle callbacks keep the current
 * activity up to date. The queue, the showing flag and the main-looper handler are static and
 * shared without locks; the handler drives the fade-out and the gap before the next queued item,
 * and the dismissal callback is what moves the queue along.
 */
package com.jalbetor.client;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class NotificationHelper {
    /**
     * Cleared on pause only if it is still the same activity, so a late pause of the previous
     * activity after the next one resumed does not clear the new one.
     */
    private static Activity currentActivity;
    
    private static final java.util.Queue<SnackbarItem> snackbarQueue = new java.util.LinkedList<>();
    /**
     * True from the moment an item is taken off the queue until showNextSnackbar finds the queue
     * empty.
     */
    private static boolean isSnackbarShowing = false;
    private static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    private static class SnackbarItem {
        View view;
        String message;
        SnackbarType type;
        int duration;
        SnackbarItem(View view, String message, SnackbarType type, int duration) {
            this.view = view;
            this.message = message;
            this.type = type;
            this.duration = duration;
        }
    }

    private enum SnackbarType {
        NORMAL, ERROR, SUCCESS, WARNING
    }
    
    // Отслеживает текущую активную Activity для показа Snackbar
    public static void init(android.app.Application application) {
        application.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { if (currentActivity == activity) currentActivity = null; }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Captured when a message is enqueued, not when it is displayed, so a queued item appears on
     * the activity that was resumed at request time.
     */
    private static View getRootView() {
        return currentActivity == null ? null : currentActivity.findViewById(android.R.id.content);
    }

    // --- TOAST ---
    public static void showToastTop(Activity activity, String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        // Offset 100 pixels down from the top edge, horizontally centred.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();
    }

    public static void showToastTopLong(Activity activity, String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();
    }
    
    public static void showToastCenter(Activity activity, String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // --- SNACKBAR ---
    public static void showSnackbar(String message) {
        // Durations are in milliseconds and are passed to Snackbar.make as a custom duration;
        // errors and warnings stay 5000 ms, the others 3000 ms.
        enqueueSnackbar(getRootView(), message, SnackbarType.NORMAL, 3000);
    }

    public static void showSnackbarError(String message) {
        enqueueSnackbar(getRootView(), message, SnackbarType.ERROR, 5000); // Длиннее
    }

    public static void showSnackbarSuccess(String message) {
        enqueueSnackbar(getRootView(), message, SnackbarType.SUCCESS, 3000);
    }

    public static void showSnackbarWarning(String message) {
        enqueueSnackbar(getRootView(), message, SnackbarType.WARNING, 5000);
    }

    /**
     * Displays at once when nothing is showing; otherwise the item waits until the dismissal
     * callback of the current one reaches it.
     */
    private static void enqueueSnackbar(View rootView, String message, SnackbarType type, int duration) {
        snackbarQueue.add(new SnackbarItem(rootView, message, type, duration));
        if (!isSnackbarShowing) {
            showNextSnackbar();
        }
    }
    
    /**
     * Recursive walk over the snackbar's view tree; any TextView subclass, such as a button, gets
     * the same size, bold weight and centring.
     */
    private static void applyStyleToTextViews(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setGravity(Gravity.CENTER);
            tv.setMaxLines(5);
            Log.d("Snackbar", "Applied style to TextView: " + tv.getText());
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyStyleToTextViews(vg.getChildAt(i));
            }
        }
    }

    private static void applyCustomStyle(Snackbar snackbar) {
        View snackbarView = snackbar.getView();

        // 0. Позиционирование снизу с отступом
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = 150;
        params.leftMargin = 48;
        params.rightMargin = 48;
        snackbarView.setLayoutParams(params);

        // 1. Анимация появления (Fade-in)
        snackbarView.setAlpha(0f);
        // Starts fully transparent and fades in over 400 ms, before the snackbar is shown.
        snackbarView.animate()
            .alpha(1f)
            .setDuration(400)
            .setInterpolator(new android.view.animation.DecelerateInterpolator())
            .start();
        
        // Стилизуем текст (размер, жирность, выравнивание)
        applyStyleToTextViews(snackbarView);
    }

    private static void showNextSnackbar() {
        // An empty queue ends the chain and clears the flag so the next enqueue starts it again.
        if (snackbarQueue.isEmpty()) {
            isSnackbarShowing = false;
            return;
        }
        isSnackbarShowing = true;
        SnackbarItem item = snackbarQueue.poll();
        if (item == null) {
            isSnackbarShowing = false;
            return;
        }
        // Requested while no activity was resumed: there is nowhere to show it, so it is dropped.
        if (item.view == null) {
            showNextSnackbar();
            return;
        }
        
        // The root view comes from the item, not from the current activity, so the message may
        // show on an activity that is no longer in front.
        Snackbar snackbar = Snackbar.make(item.view, item.message, item.duration);
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setCornerRadius(32f);
        // Добавляем обводку (белую)
        gd.setStroke(1, Color.WHITE);
        
        // Цвета из палитры Material
        switch (item.type) {
            case ERROR:
                // Красный
                gd.setColor(0xFFD32F2F);
                snackbar.setTextColor(Color.WHITE);
                break;
            case SUCCESS:
                // Зеленый
                gd.setColor(0xFF388E3C);
                snackbar.setTextColor(Color.WHITE);
                break;
            case WARNING:
                // Оранжевый
                gd.setColor(0xFFF57C00);
                snackbar.setTextColor(Color.WHITE);
                break;
            default:
                // Темно-серый
                gd.setColor(0xFF323232);
                snackbar.setTextColor(Color.WHITE);
                break;
        }

        // The background is replaced by the rounded, stroked drawable whose fill was chosen per
        // type above; text is white for every type.
        snackbar.getView().setBackground(gd);
        applyCustomStyle(snackbar);
        
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                // Планируем анимацию исчезновения
                handler.postDelayed(() -> {
                    sb.getView().animate()
                        .alpha(0f)
                        .setDuration(400)
                        .setInterpolator(new android.view.animation.AccelerateInterpolator())
                        .start();
                }, item.duration - 450);
            }

            @Override
            public void onDismissed(Snackbar sb, int event) {
                super.onDismissed(sb, event);
                // The queue advances only from here, 100 ms after each dismissal, which keeps
                // snackbars from overlapping.
                handler.postDelayed(() -> showNextSnackbar(), 100);
            }
        });
        
        snackbar.show();
    }
}
