/*
 * Screen brightness helper reached through a shared instance. It reads and writes the system
 * SCREEN_BRIGHTNESS setting on its raw 0 to 255 scale through the DeepSDK application context's
 * content resolver. The percentage methods convert between that scale and 0 to 100 using integer
 * arithmetic. The adjust method changes the raw value by one step. Writing system settings
 * requires the app to hold the write-settings permission.
 */
package com.pelriro.deepsdk.system;

import android.provider.Settings;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;

public class ScreenManager {
    public static final String TAG = ScreenManager.class.getSimpleName();

    private static final Singleton<ScreenManager> instanceHolder = new Singleton<ScreenManager>() {
        @Override
        protected ScreenManager create() {
            return new ScreenManager();
        }
    };

    public static ScreenManager getInstance() {
        return instanceHolder.get();
    }

    private ScreenManager() {

    }

    /**
     * Returns -1 when the setting is not found; the exception is only printed.
     */
    private int readBrightness() {
        int brightness = -1;
        try {
            brightness = Settings.System.getInt(DeepSDK.getInstance().getApplicationContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return brightness;
    }

    /**
     * Truncating integer math: a raw value of 128 gives 12800 / 255 = 50. A missing setting (-1)
     * gives 0.
     */
    private int getBrightnessPercent() {
        int brightness = readBrightness();
        return brightness * 100 / 255;
    }

    /**
     * For example, 50 percent stores 12750 / 100 = 127.
     */
    private void setBrightnessPercent(int percent) {
        Settings.System.putInt(DeepSDK.getInstance().getApplicationContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                percent * 255 / 100);
    }

    /**
     * Moves the raw value by one unit on the 0 to 255 scale, not by one percent. For example, 100
     * becomes 101 or 99.
     */
    private void adjustBrightness(boolean upDown) {
        int curBrightnessValue = readBrightness();
        Settings.System.putInt(DeepSDK.getInstance().getApplicationContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                curBrightnessValue + (upDown?1:-1));
    }
}
