package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Type 16: completion of a pre-authorisation, request and response pair. No fields beyond the base classes.
 */
public class CompletionMsg {

    private CompletionMsg() {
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
            return 16;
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
            return 16;
        }
    }
}
