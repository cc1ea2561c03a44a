package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для совершения операции ShowQrCode.
 * <br>
 * <br>
 * Реализация операции ShowQrCode предназначена для отображения QR кода.
 */
public class ShowQrCodeMsg {

    /**
     * Only a holder for the nested Request and Response; it is never instantiated.
     */
    private ShowQrCodeMsg(){}

    /**
     * Класс с информацией для формирования и инициаилизации
     * запроса операции ShowQrCode.
     */
    public static class Request extends BaseRequest {
        private String qrCodeData;
        /**
         * Same key and int type as the timeout in SBPShowQRCodeMsg.
         */
        private int timeout;
        private String caption;
        private String message;

        /**
         *  Конструктор для создания новой структуры запроса
         */
        public Request(){}

        Request(Bundle requestBundle) {
            fromBundle(requestBundle);
        }

        @Override
        public Bundle toBundle(Bundle requestBundle) {
            // Fields are written into the Bundle the base class returns, and that Bundle is
            // returned.
            requestBundle = super.toBundle(requestBundle);

            // Keys must match those read in fromBundle. Null caption or message is written as is.
            requestBundle.putString("request_qr_code_data", qrCodeData);
            requestBundle.putInt("request_qr_code_timeout", timeout);
            requestBundle.putString("request_caption", caption);
            requestBundle.putString("request_message", message);
            return requestBundle;
        }

        @Override
        protected void fromBundle(Bundle requestBundle) {
            super.fromBundle(requestBundle);

            qrCodeData = IntentUtil.getStringExtra(requestBundle, "request_qr_code_data");
            timeout = IntentUtil.getIntExtra(requestBundle, "request_qr_code_timeout");
            caption = IntentUtil.getStringExtra(requestBundle, "request_caption");
            message = IntentUtil.getStringExtra(requestBundle, "request_message");
        }

        /**
         * Возвращает данные QR кода.
         */
        public String getQrCodeData() {
            return qrCodeData;
        }
        /**
         * Устанавливает данные QR кода.
         */
        public void setQrCodeData(String qrCodeData) {
            this.qrCodeData = qrCodeData;
        }
        /**
         * Устанавливает таймаут.
         */
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        /**
         * Возвращает значение для таймаута.
         */
        public int getTimeout() {
            return timeout;
        }

        /**
         * Возвращает заголовок окна.
         */
        public String getCaption() {
            return caption;
        }

        /**
         * Устанавливает заголовок окна.
         */
        public void setCaption(String caption) {
            this.caption = caption;
        }

        /**
         * Возвращает сообщение окна.
         */
        public String getMessage() {
            return message;
        }

        /**
         * Устанавливает сообщение окна.
         */
        public void setMessage(String message) {
            this.message = message;
        }


        @Override
        public String toString() {
            // Values are space-separated in a fixed order, and null fields print as "null".
            return super.toString() + " " + qrCodeData + " " + timeout + " " + caption + " " + message;
        }

        /**
         * Возвращает все значения запроса ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            return super.toLog()
                    + "\nQR Code data: " + qrCodeData
                    + "\nTimeout: " + timeout
                    + "\nCaption: " + caption
                    + "\nMessage: " + message;

        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        public int getType() {
            // Operation code 19, the same code the Response reports.
            return 19;
        }
    }

    /**
     * Класс с информацией, приходящей с результатом операции ShowQrCode.
     */
    public static class Response extends TransResponse {
        private Completion completion;

        /**
         * Sent by constant name and parsed with valueOf. A Bundle holding a renamed constant no
         * longer parses.
         */
        public enum Completion{
            EnterCloseButton,
            Timeout
        }

        /**
         * Возвращает причину завершения операции.
         */
        public Completion getCompletion() {
            return completion;
        }

        /**
         * Устанавливает значение Completion
         */
        public void setCompletion(Completion completion) {
            this.completion = completion;
        }

        /**
         * Конструктор для создания класс пустой структуры ответа.
         */
        public Response(){}

        Response(Bundle responseBundle) {
            // fromBundle already tries to read completion.
            fromBundle(responseBundle);

            // Элемент может быть пустым
            try {
                completion = Completion.valueOf(IntentUtil.getStringExtra(responseBundle, "response_completion_reason"));
            }catch (Exception ignored) {
            }
        }

        /**
         * Установка структуры ответа операции. Информация берется из переданного значения Bundle.
         *
         * @param responseBundle - Bundle с данными ответа
         */
        @Override
        protected void fromBundle(Bundle responseBundle) {
            super.fromBundle(responseBundle);

            try {
                // valueOf throws on a missing (null) or unknown name. The catch leaves completion
                // unchanged, which is null for a new Response.
                completion = Completion.valueOf(IntentUtil.getStringExtra(responseBundle, "response_completion_reason"));
            }catch (Exception ignored) {
            }
        }

        /**
         * Переводит структуру Response в Bundle.
         * @param responseBundle - Bundle, в который записываются все значения
         * @return Заполненный Bundle
         */
        @Override
        protected Bundle toBundle(Bundle responseBundle) {
            super.toBundle(responseBundle);

            // A null completion is left out of the Bundle, so reading it back leaves completion
            // null again.
            if (completion != null)
                responseBundle.putString("response_completion_reason", completion.toString());
            return responseBundle;
        }

        /**
         * Возвращает все значения ответа ввиде строки. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toString() {
            // A null completion prints as "null".
            return super.toString()
                    + " " + completion;
        }

        /**
         * Возвращает все значения ответа ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            return super.toLog()
                    + "\nCompletion: " + completion;
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        /**
         * Возвращает тип структуры.
         */
        @Override
        protected int getType() {
            // Same code 19 as Request.getType.
            return 19;
        }
    }
}
