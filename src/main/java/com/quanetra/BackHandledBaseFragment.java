/*
 * On start, registers the fragment with Home as both the selected fragment and the selected base
 * fragment.
 */
package com.quanetra;

public abstract class BackHandledBaseFragment extends BackHandledFragment {
    @Override
    public void onStart(){
        super.onStart();
        ((Home)(getActivity())).setSelectedBaseFragment(this);
    }
}
