/*
 * Describes a request for a totals report of type 61 whose only field picks a summary (1) or full
 * (2) report, sent under the key request_print_type, plus a TransResponse with no extra fields.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Keys:
 * 
 * <pre>
 * private int reprintType;
 * </pre>
 */

public class PrintTotalMsg {

    private PrintTotalMsg() {
    }

    public static class Request extends BaseRequest {

        public static final int SUMMARY = 1; // Краткий отчет
        public static final int FULL = 2; // Полный отчет

        public Request() {
        }

        /**
         * SOURCE retention drops this marker after compilation, so any int reaches setReprintType.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type{}

        /**
         * Requests made with the no-argument constructor ask for the summary report.
         */
        private int reprintType = SUMMARY; // default value

        @Type
        public int getReprintType() {
            return reprintType;
        }

        public void setReprintType(@Type int reprintType) {
            this.reprintType = reprintType;
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
            // Overrides the SUMMARY default: when the key is absent or the bundle null,
            // getIntExtra gives -1, which toLog then shows as the unknown report.
            reprintType = IntentUtil.getIntExtra(bundle, "request_print_type");
        }

        @Override
        public Bundle toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("request_print_type", reprintType);
            return bundle;
        }

        @Override
        public String toString() {
            return super.toString() + " " + reprintType;
        }

        @Override
        public String toLog() {
            return "Report Type: " + getReportTypeDescription(reprintType) + "\n" + super.toLog();
        }


        private String getReportTypeDescription(@Type int reportType) {
            // Example: 2 gives the full report text; -1 or any value other than 1 and 2 falls to
            // the default.
            switch (reportType) {
                case SUMMARY:
                    return "КРАТКИЙ ОТЧЕТ";
                case FULL:
                    return "ПОЛНЫЙ ОТЧЕТ";
                default:
                    return "НЕИЗВЕСТНЫЙ ОТЧЕТ";
            }
        }

        @Override
        protected int getType() {
            // Same 61 as the Response and the value MessageUtils maps to this Request.
            return 61;
        }

        @Override
        public boolean checkArgs() {
            return true;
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
            return 61;
        }
    }
}
