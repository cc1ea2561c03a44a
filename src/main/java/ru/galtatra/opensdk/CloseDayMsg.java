package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Type 6: close day request and response pair. No fields beyond the base classes.
 */
public class CloseDayMsg {

    private CloseDayMsg() {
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
            return 6;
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
            return 6;
        }
    }
}
