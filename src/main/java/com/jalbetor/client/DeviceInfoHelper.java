package com.jalbetor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the description of this device that is sent to the server.
 */
public class DeviceInfoHelper {

    private Context context;

    public DeviceInfoHelper(Context context) {
        this.context = context;
    }

    /**
     * Формирует JSON с данными об устройстве для отправки на сервер
     */
    public JSONObject getDeviceData() throws JSONException {
        JSONObject deviceData = new JSONObject();

        deviceData.put("device_uicode", getDeviceUicode());
        deviceData.put("device_type", "android");
        deviceData.put("device_name", getDeviceName());
        deviceData.put("device_info", getDeviceInfo());
        deviceData.put("os_info", getOsInfo());
        deviceData.put("app_version", "Jalbetor v" + getAppVersion() + " (client)");
        // Only reads the counter and never increments it; it is 0 until some other code stores it.
        deviceData.put("launch_count", getLaunchCount());

        return deviceData;
    }

    /** Получает количество запусков приложения из SharedPreferences */
    public int getLaunchCount() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getInt("launch_count", 0);
    }

    /** Получает версию приложения */
    public String getAppVersion() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // On failure the version is empty, so app_version becomes "Jalbetor v (client)".
            return "";
        }
    }

    /** Получает или генерирует уникальный идентификатор устройства */
    public String getDeviceUicode() {
        // Ключ для хранения ID в настройках приложения
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The identifier is generated once and kept in "prefs" under "deviceUicode". Clearing app
        // data produces a new one.
        String deviceUicode = prefs.getString("deviceUicode", "");

        // Если ID еще нет (первый запуск), создаем и сохраняем новый
        if (deviceUicode.isEmpty()) {
            deviceUicode = UUID.randomUUID().toString();
            prefs.edit().putString("deviceUicode", deviceUicode).apply();
        }

        return deviceUicode;
    }

    /** Получает понятное название модели устройства */

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.trim();
        String model = Build.MODEL.trim();

        // Проверка на случай, если модель уже содержит в себе название производителя
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }

        return manufacturer + " " + model;
    }

    /** Формирует строку с детальной информацией об устройстве */
    public String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;

        StringBuilder info = new StringBuilder();
        info.append(manufacturer).append(" ").append(model)
                .append(" (").append(device);

        // Gives "maker model (device)" when device and product are equal, and "maker model
        // (device/product)" otherwise.
        if (!device.equals(product)) {
            info.append("/").append(product);
        }
        info.append(")");

        return info.toString();
    }

    /** Получает информацию о версии Android */

    public String getOsInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }
}
