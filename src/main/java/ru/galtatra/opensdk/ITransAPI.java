package ru.galtatra.opensdk;

import android.content.Intent;

/**
 * Sends a request to the terminal app and reads its reply.
 */
public interface ITransAPI {

    /**
     * Starts the terminal app for a result.
     *
     * @return <code>true</code> when the app was started
     */
    boolean doTrans(BaseRequest request);

    /**
     * Builds the response from the result that the terminal app returned to the activity.
     *
     * @return the response, or null when the result is not a reply to {@link #doTrans}
     */
    BaseResponse onResult(int requestCode, int resultCode, Intent data);
}
