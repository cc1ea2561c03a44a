/*
 * Defines the request and response for command type 63; the request adds no fields, and
 * MessageUtils.generateRequest creates it from intent extras when command_type is 63.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Загрузка ключа в устройство
 */
public class LoadKeyMsg {

    private LoadKeyMsg() {
    }

    public static class Request extends BaseRequest {

        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 63;
        }

    }

    public static class Response extends TransResponse {

        public Response() {
        }

        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            // Must stay equal to the Request's 63 so the response reports the same operation.
            return 63;
        }

    }
}
