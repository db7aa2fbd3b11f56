/*
 * A Dialog base whose subclasses reach their owner through the final listener field.
 * ActionListener itself declares no methods.
 */
package com.selretro.gflashplus;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that keeps the listener its owner hands it.
 */
public class ModalDialog extends Dialog {

    public interface ActionListener {
    }

    protected final ActionListener listener;

    public ModalDialog(Context context, ActionListener listener) {
        super(context);
        this.listener = listener;
    }
}
