/*
 * Shows a centred popup with a title, a progress bar, a main progress line and a secondary status
 * line for long operations. SIZE mode shows a percentage and, once updated, kilobytes done and
 * total; COUNT mode shows "current / total" with a status text. The expected order is construct
 * with an Activity, show, any number of update or status calls, then dismiss; the same instance
 * can be shown again.
 */
package com.jalbetor.client;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressPopup {
    public enum ProgressMode { SIZE, COUNT }

    private Activity activity;
    private PopupWindow popupWindow;
    private View popupView;
    private TextView titleText;
    private TextView progressText;
    private TextView subText;
    private ProgressBar progressBar;

    public ProgressPopup(Activity activity) {
        this.activity = activity;
        
        // Загружаем view из XML
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent, so the layout's root size attributes are ignored; width is
        // set in show instead.
        popupView = inflater.inflate(R.layout.popup_progress, null);
        
        // Находим элементы
        titleText = popupView.findViewById(R.id.popup_title);
        progressText = popupView.findViewById(R.id.popup_progress_text);
        subText = popupView.findViewById(R.id.popup_sub_text);
        progressBar = popupView.findViewById(R.id.popup_progress_bar);

        // Создаем popup window
        popupWindow = new PopupWindow(
            popupView,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        );
        
        // Focusable so the popup receives key events; with outside touch disabled, tapping
        // elsewhere does not dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0)); // Прозрачный фон
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
    }

    public void show(String title, ProgressMode mode) {
        titleText.setText(title);
        
        // Resets the texts and bar for the chosen mode; SIZE hides the status line until the first
        // update fills it.
        if (mode == ProgressMode.SIZE) {
            progressText.setText("0%");
            subText.setVisibility(TextView.INVISIBLE);
            progressBar.setProgress(0);
        } else {
            progressText.setText("0 / 0");
            subText.setVisibility(TextView.VISIBLE);
            progressBar.setProgress(0);
        }

        // Масштаб popup и показ по центру
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For a screen 1080 pixels wide this gives 864.
        int width = (int)(metrics.widthPixels * 0.8); // 80% ширины экрана
        popupWindow.setWidth(width);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.showAtLocation(
            activity.getWindow().getDecorView().getRootView(),
            Gravity.CENTER,
            0, 0
        );
    }

    /**
     * Byte-based update: the percent is truncated, and a total of 0 gives 0%; for example 1536000
     * of 3072000 bytes shows 50% and "1500 КБ / 3000 КБ".
     */
    public void updateProgress(long progress, long total) {
        int percent = total > 0 ? (int)((progress * 100) / total) : 0;
        progressBar.setProgress(percent);
        progressText.setText(percent + "%");
        
        // subText для дополнительной информации (например, размер файла)
        long progressKb = progress / 1024;
        long totalKb = total / 1024;
        String size = progressKb + " КБ / " + totalKb + " КБ";
        subText.setText(size);
        subText.setVisibility(TextView.VISIBLE);
    }

    /**
     * Count-based update: 3 of 8 sets the bar to 37 and the text to "3 / 8"; the status replaces
     * the line below.
     */
    public void updateProgress(long current, long total, String status) {
        int percent = total > 0 ? (int)((current * 100) / total) : 0;
        progressBar.setProgress(percent);
        progressText.setText(current + " / " + total);
        subText.setText(status);
        subText.setVisibility(TextView.VISIBLE);
    }

    public void setStatus(String status) {
        subText.setText(status);
        subText.setVisibility(TextView.VISIBLE);
    }

    /**
     * Does nothing when the popup is not showing, so repeated calls are harmless.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }
}
