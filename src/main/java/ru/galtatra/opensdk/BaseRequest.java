package ru.galtatra.opensdk;

import android.os.Bundle;

import java.util.Collection;

/**
 * Base of every operation request. The request travels to the terminal app as {@link Bundle}
 * extras, with its type under "command_type".
 */
public abstract class BaseRequest {

    /**
     * Fills the fields of the request from the bundle. The type is fixed by the class.
     */
    protected void fromBundle(Bundle bundle) {
    }

    /**
     * Puts the type and the fields of the request into the bundle and returns the same bundle.
     */
    public Bundle toBundle(Bundle bundle) {
        bundle.putInt("command_type", getType());
        return bundle;
    }

    public abstract boolean checkArgs();

    protected abstract int getType();

    @Override
    public String toString() {
        return String.valueOf(getType());
    }

    public String toLog() {
        return "Command Type: " + getType();
    }

    /**
     * A value is worth logging when it is set and, for text and lists, not empty.
     */
    protected static boolean isAvailable(Object value) {
        if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        return value != null;
    }
}
