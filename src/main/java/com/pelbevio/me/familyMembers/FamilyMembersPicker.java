/*
 * Builds one AlertDialog whose ListView shows the family_relations string array. A tap on a row
 * closes the dialog and then hands the row's position to the caller's listener. getRelation turns
 * that position back into the text, and both read the same array loaded in the constructor.
 */
package com.pelbevio.me.familyMembers;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

/**
 * Dialog listing the relations to the child (R.array.family_relations). A tap closes the dialog
 * and passes the tapped position to the listener, which reads the text with getRelation.
 */
public class FamilyMembersPicker {

    private final String[] relations;
    private final AlertDialog dialog;

    public FamilyMembersPicker(Context context, final ItemClickListener itemClickListener) {
        // The list adapter and getRelation both index this one array, so a position from the list
        // always names the row that was shown.
        relations = context.getResources().getStringArray(R.array.family_relations);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, relations));
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.relation_picker_title)
                .setView(listView)
                .create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the callback runs, so it is already gone even if the
                // callback opens another dialog or throws.
                dialog.dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick2(view, position);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public String getRelation(int position) {
        // There is no range check: a position outside the array throws
        // ArrayIndexOutOfBoundsException.
        return relations[position];
    }
}
