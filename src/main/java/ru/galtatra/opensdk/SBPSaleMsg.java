package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для осуществления SBPSale операции
 * и получения результата по операции.
 *
 * SBPSale операция для QR-кода. Данная реализация позволяет держателю производить
 * оплату с помощью QR-кода.
 *
 */
public class SBPSaleMsg {

    /**
     * Only a holder for the nested Request and Response; it is never instantiated.
     */
    private SBPSaleMsg(){}

    /**
     * Класс с информацией для формирования и инициаилизации
     * запроса SBP Sale операции.
     */
    public static class Request extends BaseRequest {

        /**
         * Sent under "request_request_id". The Response reads its own id from
         * "response_request_id".
         */
        private String requestId;
        /**
         * Kept in minor units, so 150.00 roubles is stored as 15000.
         */
        private long amount;
        /**
         * ISO 4217 numeric code kept as a String, for example "643". It is passed through as
         * given.
         */
        private String currencyCode;
        /**
         * This class writes phone and mail to the Bundle as they are, null included.
         */
        private String phoneNumber;
        private String mailAddress;

        /**
         *  Конструктор для создания новой структуры запроса purchase операции
         */
        public Request(){}

        /**
         * Rebuilds a request from a received Bundle through fromBundle.
         */
        Request(Bundle requestBundle) {
            fromBundle(requestBundle);
        }

        /**
         * Установка структуры запроса операции. Информация берется из переданного значения Bundle.
         *
         * @param requestBundle - Bundle с данными запроса
         */
        @Override
        protected void fromBundle(Bundle requestBundle){
            // Base fields are restored first, then the fields of this class.
            super.fromBundle(requestBundle);

            amount = IntentUtil.getLongExtra(requestBundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(requestBundle, "currency_code");
            requestId = IntentUtil.getStringExtra(requestBundle, "request_request_id");
            phoneNumber = IntentUtil.getStringExtra(requestBundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(requestBundle, "mail_address");
        }

        /**
         * Переводит структуру Request в Bundle.
         * @param requestBundle - Bundle, в который записываются все значения
         * @return Заполненный Bundle
         */
        @Override
        public Bundle toBundle(Bundle requestBundle) {
            // The return value of super is not used. The Bundle passed in is filled and returned.
            super.toBundle(requestBundle);

            // Keys must match those read in fromBundle, or the value is lost on the way back.
            requestBundle.putLong("request_amount", amount);
            requestBundle.putString("currency_code", currencyCode);
            requestBundle.putString("request_request_id", requestId);
            requestBundle.putString("phone_number", phoneNumber);
            requestBundle.putString("mail_address", mailAddress);

            return requestBundle;
        }

        /**
         * Возвращает сумму операции в минимальных единицах (копейки).
         */
        public long getAmount() {
            return amount;
        }

        /**
         * Устанавливает сумму операции в минимальных единицах (копейки).
         */
        public void setAmount(long amount) {
            this.amount = amount;
        }

        /**
         * Устанавливает код валюты в соответствии со стандартом ISO 4217.
         *
         * @param codeNumber - Код валюты ISO 4217.
         */
        public void setCurrencyCode(String codeNumber) {
            this.currencyCode = codeNumber;
        }

        /**
         * Возвращает код валюты в соответствии со стандартом ISO 4217.
         */
        public String getCurrencyCode() {
            return currencyCode;
        }

        /**
         * Устанавливает номер телефона клиента для присылания ему результата операции.
         *
         * @param phoneNumber содержащий номер телефона.
         */
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * Возвращает номер телефона клиента для присылания ему результата операции.
         */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * Устанавливает email клиента для присылания ему результата операции.
         *
         * @param emailAddress, содержащий адрес.
         */
        public void setMailAddress(String emailAddress) {
            this.mailAddress = emailAddress;
        }

        /**
         * @return Возвращает email, на который будет отправлена информация для клиента
         * по данной операции.
         */
        public String getMailAddress() {
            return mailAddress;
        }

        /**
         * Spelled getRequestID/setRequestID here, while the Response uses
         * getRequestId/setRequestId.
         */
        public void setRequestID(String requestID) {
            this.requestId = requestID;
        }
        public String getRequestID() {
            return requestId;
        }
        /**
         * Возвращает все значения запроса ввиде строки. Включает в себя все значения как с родительской структуры, так и с
         * самой структуры.
         */
        @Override
        public String toString() {
            // Values are space-separated in a fixed order, and null fields print as "null".
            return super.toString() + " " + amount + " " + currencyCode + " " + requestId + " " +
                    phoneNumber + " " + mailAddress;
        }

        /**
         * Возвращает все значения запроса ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            // Own fields come first and the base log last, the reverse of the order in
            // Response.toLog.
            StringBuilder sb = new StringBuilder();
            // Amount is always logged, even when it is zero.
            sb.append(String.format("Amount: %d", amount));

            // An optional field is logged only when isAvailable accepts it, so a skipped field
            // leaves no empty line.
            if(isAvailable(currencyCode))
                sb.append(String.format("\nCurrency Code: %s", currencyCode));

            if(isAvailable(phoneNumber))
                sb.append(String.format("\nPhone Number: %s", phoneNumber));

            if(isAvailable(mailAddress))
                sb.append(String.format("\nMail Address: %s", mailAddress));

            if(isAvailable(requestId))
                sb.append(String.format("\nRequest Id: %s", requestId));

            // The newline separates the last own line from the base log.
            return sb.append("\n" + super.toLog()).toString();
        }

        /**
         * Проверка запроса перед отправкой.
         *
         * @return всегда <code>true</code>
         */
        @Override
        public boolean checkArgs() {
            return true;
        }

        /**
         * Возвращает тип структуры.
         */
        @Override
        public int getType() {
            // Operation code 11, the same code the Response reports.
            return 11;
        }


    }

    /**
     * Класс с информацией, приходящей с результатом SBP Sale операции.
     */
    public static class Response extends TransResponse {

        private String requestId;
        private String qrcId;
        private String trxId;


        /**
         * Конструктор для создания класса пустой структуры ответа.
         */
        public Response(){}

        Response(Bundle responseBundle) {
            fromBundle(responseBundle);
        }

        /**
         * Установка структуры ответа операции. Информация берется из переданного значения Bundle.
         *
         * @param responseBundle - Bundle с данными ответа
         */
        @Override
        protected void fromBundle(Bundle responseBundle) {
            super.fromBundle(responseBundle);

            // Values go through the setters, so any logic added to them also applies when a Bundle
            // is read.
            setRequestId(IntentUtil.getStringExtra(responseBundle, "response_request_id"));
            setQrcId(IntentUtil.getStringExtra(responseBundle, "response_qrc_id"));
            setTrxId(IntentUtil.getStringExtra(responseBundle, "response_trx_id"));
        }

        /**
         * Переводит структуру Response в Bundle.
         * @param responseBundle - Bundle, в который записываются все значения
         * @return Заполненный Bundle
         */
        @Override
        protected Bundle toBundle(Bundle responseBundle) {
            // Base fields are written first into the same Bundle. The return value of super is not
            // used.
            super.toBundle(responseBundle);

            // Keys must mirror those in fromBundle for a round trip to keep the values.
            responseBundle.putString("response_request_id", getRequestId());
            responseBundle.putString("response_qrc_id", getQrcId());
            responseBundle.putString("response_trx_id", getTrxId());


            return responseBundle;
        }

        /**
         * Возвращает все значения ответа ввиде строки. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toString() {
            // Null ids print as "null".
            return super.toString() + " " + requestId  + " " + qrcId + " " + trxId;
        }

        /**
         * Возвращает все значения ответа ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            return super.toLog() +
                    "\nRequest id: " + requestId +
                    "\nQRC id: " + qrcId +
                    "\nTrx id: " + trxId;
        }

        /**
         * Возвращает идентификатор запроса.
         */
        public String getRequestId() {
            return requestId;
        }

        /**
         * Устанавливает идентификатор запроса.
         */
        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        /**
         * Возвращает идентификатор qrc кода.
         */
        public String getQrcId() {
            return qrcId;
        }

        /**
         * Устанавливает идентификатор qrc кода.
         */
        public void setQrcId(String qrcId) {
            this.qrcId = qrcId;
        }

        /**
         * Возвращает идентификатор транзакции.
         */
        public String getTrxId() {
            return trxId;
        }

        /**
         * Устанавливает идентификатор транзакции.
         */
        public void setTrxId(String trxId) {
            this.trxId = trxId;
        }

        /**
         * Проверка пришедшего ответа на валидность всех полей.
         *
         * @return всегда <code>true</code>
         */
        @Override
        public boolean checkArgs() {
            return true;
        }

        /**
         * Возвращает тип структуры.
         */
        @Override
        public int getType() {
            // Same code 11 as Request.getType.
            return 11;
        }
    }
}
