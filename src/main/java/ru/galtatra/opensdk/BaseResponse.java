package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Base of every operation response that the terminal app returns as {@link Bundle} extras, with
 * its type under "command_type".
 */
public abstract class BaseResponse {

    protected void fromBundle(Bundle bundle) {
    }

    protected Bundle toBundle(Bundle bundle) {
        bundle.putInt("command_type", getType());
        return bundle;
    }

    protected abstract boolean checkArgs();

    protected abstract int getType();

    @Override
    public String toString() {
        return String.valueOf(getType());
    }

    public String toLog() {
        return "Command Type: " + getType();
    }
}
