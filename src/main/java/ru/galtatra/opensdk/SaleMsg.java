package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для осуществления Sale операции
 * и получения результата по операции.
 */
public class SaleMsg {

    /**
     * Only a holder for the nested Request and Response; it is never instantiated.
     */
    private SaleMsg(){}

    /**
     * Класс с информацией для формирования и инициаилизации
     * запроса Sale операции.
     */
    public static class Request extends BaseRequest {
        /**
         * Kept in minor units, so 150.00 roubles is stored as 15000.
         */
        private long amount;
        /**
         * ISO 4217 numeric code kept as a String, for example "643".
         */
        private String currencyCode;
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

        @Override
        protected void fromBundle(Bundle requestBundle){
            // Base fields are restored first, then the fields of this class.
            super.fromBundle(requestBundle);

            amount = IntentUtil.getLongExtra(requestBundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(requestBundle, "currency_code");
            phoneNumber = IntentUtil.getStringExtra(requestBundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(requestBundle, "mail_address");
        }

        @Override
        public Bundle toBundle(Bundle requestBundle) {
            // The return value of super is not used. The Bundle passed in is filled and returned.
            super.toBundle(requestBundle);

            // Keys must match those read in fromBundle, or the value is lost on the way back.
            requestBundle.putLong("request_amount", amount);
            requestBundle.putString("currency_code", currencyCode);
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
         * Устанавливает код валюты в соответствии с ISO 4217.
         *
         * @param codeNumber - Код валюты ISO 4217.
         */
        public void setCurrencyCode(String codeNumber) {
            this.currencyCode = codeNumber;
        }

        /**
         * Возвращает код валюты в соответствии с ISO 4217.
         */
        public String getCurrencyCode() {
            return currencyCode;
        }

        /**
         * Устанавливает номер телефона клиента, для присылания ему результата операции.
         */
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * Возвращает номер телефона клиента, для присылания ему результата операции.
         */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * Устанавливает электронную почту, куда будет отправлена информация о результате операции
         * для клиента.
         */
        public void setMailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
        }

        /**
         * @return Возвращает email, на который будет отправлена информация для клиента
         * по данной операции.
         */
        public String getMailAddress() {
            return mailAddress;
        }

        /**
         * Возвращает все значения запроса ввиде строки. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toString() {
            // Values are space-separated in a fixed order, and null fields print as "null".
            return super.toString() + " " + amount + " " + currencyCode + " " +
                    phoneNumber + " " + mailAddress;
        }

        /**
         * Возвращает все значения запроса ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            // Own fields come first and the base log last.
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

        @Override
        protected int getType() {
            // Operation code 2, the same code the Response reports.
            return 2;
        }


    }

    /**
     * Класс с результатом операции продажи.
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
            // Same code 2 as Request.getType.
            return 2;
        }
    }
}
