/*
 * Base for the forward-picker pages that filter by the activity's shared search box. onStart looks
 * up the box and runs a first search with its current text. Between onResume and onPause the
 * fragment listens to the box, and every finished edit passes the full text to the subclass's
 * onSearchQuery.
 */
package com.talsatec.app.waferTab.chat.forward.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;

public abstract class ForwardFragment extends BaseFragment implements TextWatcher {

    private EditText input_search_query;

    @Override
    public void onStart() {
        super.onStart();

        input_search_query = (EditText) getActivity().findViewById(R.id.input_search_query);
        onSearchQuery(input_search_query.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the watcher is attached once per resumed period.
        input_search_query.addTextChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        input_search_query.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        onSearchQuery(editable.toString());
    }

    public abstract void onSearchQuery(String query);
}
