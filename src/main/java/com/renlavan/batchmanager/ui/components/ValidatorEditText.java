package com.renlavan.batchmanager.ui.components;

/**
 * An input that checks its own value and reports errors to its parent field. Java, so callers
 * may read the check both as {@code isValid()} and as the property {@code isValid}.
 */
public interface ValidatorEditText {

    boolean isValid();

    void setOnErrorListener(ErrorListener listener);

    interface ErrorListener {
        void onShowError(String error);

        void onRemoveError();
    }
}
