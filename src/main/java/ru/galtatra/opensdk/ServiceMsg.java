package ru.galtatra.opensdk;

import android.os.Bundle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Класс с сообщениями для осуществления ServiceOperation и получения результата по операции.
 * <p>Операция обслуживания имеет следующие возможности:</p>
 *<ul>
 *     <li>Удаление журнала транзакций</li>
 *     <li>Очистка таблицы автоматически отмененных транзакций</li>
 *     <li>Удаление рабочих ключей для команд взаимодействия с пин-падом</li>
  *</ul>
 */
public class ServiceMsg {

    /**
     * Класс с информацией для формирования и инициаилизации
     * запроса ServiceOperation операции.
     */
    public static class Request extends BaseRequest {

        /**
         * Values for serviceType. The default 0 matches none of them.
         */
        public static final int DELETE_AUTOCANCEL = 1;
        public static final int DELETE_BATCH = 2;
        public static final int DELETE_WKEYS = 3;

        /**
         * A source-only marker with no value list of its own, so the compiler does not limit what
         * setServiceType accepts.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
        }

        /**
         * Stays 0 until it is set or read from a Bundle. toLog then shows it as an unknown
         * operation.
         */
        private int serviceType = 0;

        /**
         *  Конструктор для создания новой структуры запроса сервиса.
         */
        public Request(){}

        /**
         * serviceType is read here, after fromBundle, not inside fromBundle itself.
         */
        Request(Bundle requestBundle) {
            fromBundle(requestBundle);

            serviceType = IntentUtil.getIntExtra(requestBundle, "request_service_type");
        }

        public int getServiceType() {
            return serviceType;
        }

        /**
         * Устанавливает тип запроса сервис операции.
         *
         * <br>Поддерживаемые типы сервиса:</br>
         * <br>{@link #DELETE_AUTOCANCEL}  : Удаление автоматически отмененных транзакций</br>
         * <br>{@link #DELETE_BATCH} : Очистка журнала транзакций</br>
         * <br>{@link #DELETE_WKEYS} : Удаление рабочих ключей для команд взаимодействия с пин-падом</br>
         */
        public void setServiceType(@Type int serviceType) {
            this.serviceType = serviceType;
        }

        @Override
        public Bundle toBundle(Bundle requestBundle) {
            // The return value of super is not used. The Bundle passed in is filled and returned.
            super.toBundle(requestBundle);

            requestBundle.putInt("request_service_type", serviceType);

            return requestBundle;
        }

        /**
         * Возвращает все значения запроса ввиде строки. Включает в себя все значения как с родительской структуры, так и с
         * самой структуры.
         */
        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * Возвращает все значения запроса ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            return "Service Operation: " +
                    getServiceOperationDescription(serviceType) +
                    "\n" + super.toLog();
        }
        /**
         * Any value other than the three constants falls through to the default text.
         */
        private String getServiceOperationDescription(@Type int serviceOperation) {

            switch (serviceOperation){
                case DELETE_AUTOCANCEL: return "УДАЛЕНИЕ АВТООТМЕНЫ";
                case DELETE_BATCH : return "ОЧИСТКА ЖУРНАЛА ТРАНЗАКЦИЙ";
                case DELETE_WKEYS : return "ОЧИСТКА БАЗЫ КЛЮЧЕЙ";
                default: return "НЕИЗВЕСТНАЯ ОПЕРАЦИЯ";
            }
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
            // Operation code 64, the same code the Response reports.
            return 64;
        }
    }

    /**
     * Класс с результатом ServiceOperation операции.
     */
    public static class Response extends BaseResponse {


        /**
         * Конструктор для создания класс пустой структуры ответа.
         */
        public Response() {
        }

        Response(Bundle responseBundle) {
            fromBundle(responseBundle);
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 64;
        }
    }
}
