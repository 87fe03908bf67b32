package com.daltano.wdm.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b;

import com.daltano.wdm.R;

public class DialogFileJoiner_ViewBinding implements Unbinder {
    private DialogFileJoiner target;

    public DialogFileJoiner_ViewBinding(DialogFileJoiner target, View source) {
        this.target = target;

        target.checkBoxDelete = b.b(source, R.id.action_delete, "field 'checkBoxDelete'", CheckBox.class);
        target.title001 = b.b(source, R.id.title_001, "field 'title001'", TextView.class);
    }
}
