package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для обновления приложения СА.
 */
public class SaUpdateMsg {

    /**
     * Only a holder for the nested Request and Response; it is never instantiated.
     */
    private SaUpdateMsg(){}

    /**
     *  Класс обновления приложения
     */
    public static class Request extends BaseRequest{
        /**
         * The request carries no fields beyond those of the base class.
         */
        public Request() {}

        Request(Bundle requestBundle) {
            fromBundle(requestBundle);
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 69;
        }
    }

    /**
     * Класс с результатом операции обновления.
     */
    public static class Response extends TransResponse {


        /**
         * Конструктор для создания класса пустой структуры ответа.
         */
        public Response() {}

        Response(Bundle responseBundle) {
            fromBundle(responseBundle);
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 69;
        }
    }
}
