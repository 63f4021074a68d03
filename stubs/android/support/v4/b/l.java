// Stand-in for the support library's DialogFragment (shrunken name android.support.v4.b.l), written from its callers.
// A platform DialogFragment does the work and hands its callbacks on to this object.
package android.support.v4.b;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends m {
    @Override
    android.app.Fragment newHost() {
        DialogHost h = new DialogHost();
        h.owner = this;
        return h;
    }

    private DialogFragment dialogHost() {
        return (DialogFragment) host;
    }

    /** onCreateDialog: builds the dialog shown for this fragment. */
    public Dialog a(Bundle savedInstanceState) {
        return new Dialog(getActivity(), dialogHost().getTheme());
    }

    /** show: adds the dialog fragment to the manager under the tag. */
    public void a(r manager, String tag) {
        dialogHost().show(manager.manager, tag);
    }

    /** dismiss. */
    public void a() {
        dialogHost().dismiss();
    }

    /** getDialog. */
    public Dialog b() {
        return dialogHost().getDialog();
    }

    public void onCancel(DialogInterface dialog) {
    }

    /** Platform dialog fragment handing its callbacks on to its owner. */
    public static class DialogHost extends DialogFragment {
        l owner;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return owner.a(savedInstanceState);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            owner.onCancel(dialog);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            owner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            owner.onResume();
        }

        @Override
        public void onStop() {
            super.onStop();
            owner.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            owner.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            owner.onActivityResult(requestCode, resultCode, data);
        }
    }
}
