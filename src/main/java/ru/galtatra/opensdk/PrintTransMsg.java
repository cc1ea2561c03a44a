package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Type 60: print of a transaction, request and response pair. No fields beyond the base classes.
 */
public class PrintTransMsg {

    private PrintTransMsg() {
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
            return 60;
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
            return 60;
        }
    }
}
