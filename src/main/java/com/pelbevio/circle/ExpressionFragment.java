/*
 * Shows one page of expressions as a seven-column grid and edits the chat input when an item is
 * tapped. The page arrives as a JSON string in the fragment arguments and is parsed in onCreate.
 * onItemClick2 finds the nearest fragment or activity that implements ChatInputListener. It then
 * inserts a token at the selection or deletes text before the cursor.
 */
package com.pelbevio.circle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One page of the expression panel: a grid of emoji (items {name, id, type}; type 1 emoji,
 * type 0 the clear entry). A tap writes the emoji's token into the chat input at the cursor;
 * the clear entry deletes backwards like the keyboard's delete key.
 */
public class ExpressionFragment extends Fragment implements ItemClickListener {
    private static final String ARG_EXPRESSIONS = "expressions";
    private static final int COLUMNS = 7;
    /**
     * Matches a bracketed token of one to three characters, with no brackets inside, at the end of
     * the text; for "hi[ab]" the match starts at offset 2.
     */
    private static final Pattern TOKEN_BEFORE_CURSOR = Pattern.compile("\\[[^\\[\\]]{1,3}\\]$");

    private JSONArray expressions = new JSONArray();

    public static ExpressionFragment newInstance(JSONArray page) {
        ExpressionFragment fragment = new ExpressionFragment();
        Bundle args = new Bundle();
        // The page is stored as a string so it fits in the arguments Bundle and is rebuilt after
        // fragment recreation; a parse failure in onCreate leaves the grid empty.
        args.putString(ARG_EXPRESSIONS, page.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_EXPRESSIONS)) {
            try {
                expressions = new JSONArray(args.getString(ARG_EXPRESSIONS));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(inflater.getContext());
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        grid.setLayoutManager(new GridLayoutManager(inflater.getContext(), COLUMNS));
        grid.setAdapter(new ExpressionAdapter(inflater.getContext(), expressions, this));
        return grid;
    }

    /**
     * Walks up through the parent fragments before trying the activity, so the nearest
     * implementing container wins; returns null when there is none.
     */
    private ChatInput.ChatInputListener findChatInput() {
        Fragment parent = getParentFragment();
        while (parent != null) {
            if (parent instanceof ChatInput.ChatInputListener) {
                return (ChatInput.ChatInputListener) parent;
            }
            parent = parent.getParentFragment();
        }
        if (getActivity() instanceof ChatInput.ChatInputListener) {
            return (ChatInput.ChatInputListener) getActivity();
        }
        return null;
    }

    @Override
    public void onItemClick2(View v, int position) {
        JSONObject item = expressions.optJSONObject(position);
        ChatInput.ChatInputListener chatInput = findChatInput();
        if (item == null || chatInput == null || chatInput.getEditText() == null) {
            return;
        }
        EditText editText = chatInput.getEditText();
        Editable text = editText.getText();
        // A missing selection is -1 and is clamped to 0. A selection dragged backwards has start
        // after end and is swapped, so delete and replace always get an ordered range.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        if (start > end) {
            int swap = start;
            start = end;
            end = swap;
        }
        if (item.optInt("type") == 0) {
            if (start != end) {
                text.delete(start, end);
            } else if (start > 0) {
                // A whole token such as "[微笑]" right before the cursor goes at once.
                Matcher matcher = TOKEN_BEFORE_CURSOR.matcher(text.subSequence(0, start));
                // Without a token match only one character goes; with "hi[ab]" and the cursor at
                // 6, the range 2 to 6 is deleted.
                text.delete(matcher.find() ? matcher.start() : start - 1, start);
            }
            return;
        }
        String token = item.optString("name");
        // Replaces any selected text with the token, or inserts it at the cursor when start equals
        // end.
        text.replace(start, end, token);
    }

    @Override
    public void onItemLongClick(View v, int position) {
    }
}
