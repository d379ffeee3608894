/*
 * Builds the save dialog anew each time it is created, from the record_num argument. That argument
 * must be present and be a valid index into RoleData.NAMES; otherwise building the dialog throws.
 */
package com.m2c.studio.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.voice.changer.effects.R;

/** Asks for the name to save the role's recording under and sends it as the save_confirm broadcast. */
public class SaveDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        // A fixed id lets the framework keep the typed text when the dialog is recreated, and it
        // lets tests find the field through android.R.id.edit.
        input.setId(android.R.id.edit);
        // For example, record_num 1 pre-fills "Monster".
        input.setText(RoleData.NAMES[getArguments().getInt("record_num")]);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text goes out exactly as typed, even when empty, in the save_name
                        // extra of a save_confirm broadcast.
                        getActivity().sendBroadcast(new Intent("save_confirm")
                                .putExtra("save_name", input.getText().toString()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
