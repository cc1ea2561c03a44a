package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Type 99: card read request and response pair. No fields beyond the base classes.
 */
public class ReadCardMsg {

    private ReadCardMsg() {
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
            return 99;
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
            return 99;
        }
    }
}
