/*
 * Shows a StringSource's list of strings as editable rows, one EditText per string, and writes
 * each edit straight back into that list. Typing stores the trimmed text at the row's current
 * position. The delete button removes that row's string, and addItem appends a string. The
 * focusLast flag links addItem to the next bind of the last row, which shows the keyboard once and
 * then clears the flag.
 */
package com.daltano.wdm.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.daltano.wdm.R;

import java.util.List;

public class EditableItemAdapter extends RecyclerView.Adapter<EditableItemAdapter.EditViewHolder> {

    private final StringSource provider;
    /**
     * Set by addItem and cleared by the first bind of the last row, so focus moves only once for
     * each add.
     */
    private boolean focusLast;

    public EditableItemAdapter(StringSource provider)
    {
        this.provider = provider;
    }

    @Override
    public int getItemCount()
    {
        return provider.getItems().size();
    }

    @Override
    public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new EditViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.model_blocked_sites, parent, false));
    }

    @Override
    public void onBindViewHolder(final EditViewHolder holder, int position)
    {
        holder.editText.setText(provider.getItems().get(position));
        holder.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The adapter position is read when the edit happens, not the bound position,
                // because earlier rows may have been removed since the bind. The list is updated
                // on every keystroke.
                provider.getItems().set(holder.getAdapterPosition(), s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // the last remaining row is cleared instead of removed
                if(provider.getItems().size() < 2) holder.editText.setText("");
                else
                {
                    // Focus is dropped first so that it does not stay on a row that is leaving the
                    // list.
                    holder.editText.clearFocus();
                    provider.getItems().remove(holder.getAdapterPosition());
                    notifyItemRemoved(holder.getAdapterPosition());
                }
            }
        });

        if(focusLast && position == getItemCount() - 1)
        {
            focusLast = false;
            // Posting delays the focus request and the keyboard until after the current bind, when
            // the row is part of the laid-out list.
            holder.editText.post(new Runnable()
            {
                @Override
                public void run()
                {
                    holder.editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) holder.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null)
                        imm.showSoftInput(holder.editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    public void addItem(String string)
    {
        focusLast = true;
        provider.getItems().add(string);
        // The new row's index is the old size, so a list of 3 strings gets its new row at index 3.
        notifyItemInserted(provider.getItems().size() - 1);
    }

    static class EditViewHolder extends RecyclerView.ViewHolder {

        final EditText editText;
        final AppCompatImageButton deleteButton;

        public EditViewHolder(View itemView)
        {
            super(itemView);
            editText = itemView.findViewById(android.R.id.edit);
            deleteButton = itemView.findViewById(android.R.id.button1);
        }

    }

    /**
     * The adapter changes the returned list in place with set, add and remove, so that list must
     * be modifiable and the same list on every call.
     */
    public interface StringSource {
        List<String> getItems();
    }

}
