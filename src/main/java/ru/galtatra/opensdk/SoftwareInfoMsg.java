/*
 * Defines the system version query as a request and response pair that share command type 76 and
 * accept any arguments. TransAPIImpl sends the request, and its dispatcher maps a reply of type 76
 * back to SoftwareInfoMsg.Response.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Запрос информации о версии системы.
 */
public class SoftwareInfoMsg {

    /**
     * The outer class cannot be instantiated and only groups the nested Request and Response.
     */
    private SoftwareInfoMsg() {
    }

    public static class Request extends BaseRequest {

        public Request() {
        }

        /**
         * Package-private constructor that restores the fields from a Bundle through fromBundle.
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        protected int getType() {
            // Must match Response.getType() and the case 76 in TransAPIImpl.handleResponse, or the
            // reply would not be decoded as this message.
            return 76;
        }

        /**
         * Проверка параметров сообщения.
         *
         * @return true
         */
        @Override
        public boolean checkArgs() {
            return true;
        }
    }

    public static class Response extends TransResponse {
        public Response() {
        }

        /**
         * Called by TransAPIImpl.handleResponse with the result intent's extras when command_type
         * is 76.
         */
        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        /**
         * Командный код ответа.
         *
         * @return код ответа.
         */
        @Override
        protected int getType() {
            return 76;
        }


        /**
         * Проверка параметров сообщения.
         *
         * @return true
         */
        @Override
        protected boolean checkArgs() {
            return true;
        }

    }
}
