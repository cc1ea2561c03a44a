package ru.galtatra.opensdk;

import android.app.Activity;

public class TransAPIFactory {

    private TransAPIFactory() {
    }

    /**
     * @param activity activity that starts the terminal app and receives its result; null when
     *                 only {@link ITransAPI#onResult} is called
     */
    public static ITransAPI createTransAPI(Activity activity) {
        return new TransAPIImpl(activity);
    }
}
