/*
 * Carries up to three lists of receipts to print, as text, as paths to images and as Bitmaps,
 * between apps inside a Bundle for command type 71. fromBundle and toBundle use the same three
 * keys on top of the base request fields, and the package-private Bundle constructor is what
 * MessageUtils.generateRequest calls when command_type is 71. The Response adds nothing to
 * TransResponse and reports the same type.
 */
package ru.galtatra.opensdk;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * <pre>
 * Keys:
 *   private ArrayList<String> textReceipts;      // Строковые чеки
 *   private ArrayList<String> pathReceipts;      // Строковые пути к внешним чекам
 *   private ArrayList<Bitmap> bitmapReceipts;    // Битмапы чеков
 * </pre>
 */

public class PrintMsg {

    private PrintMsg() {
    }

    public static class Request extends BaseRequest {

        /**
         * Each list may be null: IntentUtil yields null when the bundle is null or the read
         * throws.
         */
        private ArrayList<String> textReceipts; // Строковые чеки
        private ArrayList<String> pathReceipts; // Строковые пути к внешним чекам
        private ArrayList<Bitmap> bitmapReceipts; // Битмапы чеков

        /**
         * Конструктор по-умолчанию
         */
        public Request() {
        }

        /**
         * Конструктор, заполняющий поля данного класса значениями из bundle
         *
         * @param bundle значение коллекции полей, хранящихся в {@link android.content.Intent}
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        protected void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            textReceipts = IntentUtil.getStringArrayListExtra(bundle, "request_text_receipts");
            pathReceipts = IntentUtil.getStringArrayListExtra(bundle, "request_path_receipts");
            // Read through IntentUtil, which logs and returns null instead of throwing.
            bitmapReceipts = IntentUtil.getParcelableArrayListExtra(bundle, "request_bitmap_receipts");
        }

        @Override
        public Bundle toBundle(Bundle bundle) {
            super.toBundle(bundle);
            // A null list is stored as a null value under its key, so reading it back gives null
            // again.
            bundle.putStringArrayList("request_text_receipts", textReceipts);
            bundle.putStringArrayList("request_path_receipts", pathReceipts);
            bundle.putParcelableArrayList("request_bitmap_receipts", bitmapReceipts);
            return bundle;
        }

        public ArrayList<String> getTextReceipts() {
            // Returns the held list itself, so changes the caller makes show up in this request.
            return textReceipts;
        }

        /**
         * Строковые чеки
         *
         * @param textReceipts текстовые чеки
         */
        public void setTextReceipts(ArrayList<String> textReceipts) {
            this.textReceipts = textReceipts;
        }

        public ArrayList<String> getPathReceipts() {
            return pathReceipts;
        }

        /**
         * Строковые пути к изображениям, которые необходимо напечатать
         *
         * @param pathReceipts пути к изображениям
         */
        public void setPathReceipts(ArrayList<String> pathReceipts) {
            this.pathReceipts = pathReceipts;
        }

        public ArrayList<Bitmap> getBitmapReceipts() {
            return bitmapReceipts;
        }

        /**
         * Битмапы, которые необходимо напечатать
         *
         * @param bitmapReceipts битмапы
         */
        public void setBitmapReceipts(ArrayList<Bitmap> bitmapReceipts) {
            this.bitmapReceipts = bitmapReceipts;
        }

        @Override
        public String toString() {
            // A null list prints as the word null.
            return super.toString() + " " + textReceipts + " " + pathReceipts + " " + bitmapReceipts;
        }

        @Override
        public String toLog() {
            StringBuilder stringBuilder = new StringBuilder();
            // Each line starts with a newline and appears only when isAvailable accepts the list,
            // so the text always begins with a newline, even when no list is present and only the
            // base log follows.
            if (isAvailable(textReceipts)) {
                stringBuilder.append(String.format("\ntextReceipts: %s", textReceipts));
            }
            if (isAvailable(pathReceipts)) {
                stringBuilder.append(String.format("\npathReceipts: %s", pathReceipts));
            }
            if (isAvailable(bitmapReceipts)) {
                stringBuilder.append(String.format("\nbitmapReceipts: %s", bitmapReceipts));
            }
            stringBuilder.append("\n").append(super.toLog());
            return stringBuilder.toString();
        }

        @Override
        protected int getType() {
            // Matches case 71 in MessageUtils.generateRequest and the Response below.
            return 71;
        }

        @Override
        public boolean checkArgs() {
            // Accepts any request, including one with all three lists null.
            return true;
        }
    }

    public static class Response extends TransResponse {

        /**
         * Конструктор по-умолчанию
         */
        public Response() {
        }

        Response(Bundle bundle) {
            // Fills the inherited fields from the given Bundle.
            fromBundle(bundle);
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 71;
        }
    }
}
