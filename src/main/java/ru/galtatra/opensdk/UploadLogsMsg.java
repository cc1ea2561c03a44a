package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Type 68: upload of the terminal's logs, request and response pair. No fields beyond the base classes.
 */
public class UploadLogsMsg {

    private UploadLogsMsg() {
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
            return 68;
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
            return 68;
        }
    }
}
