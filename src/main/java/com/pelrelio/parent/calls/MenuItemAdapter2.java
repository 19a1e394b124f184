/*
 * Renders Elementos as rows whose CheckedTextView shows each item's text, styled by its state.
 */
package com.pelrelio.parent.calls;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class MenuItemAdapter2 extends ArrayAdapter<Elementos>
{


    public MenuItemAdapter2(Context c, ArrayList<Elementos> objects)
    {
        // Resource id 0 is never inflated because getView builds every row itself.
        super(c, 0, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Elementos e = getItem(position);

        SparseBooleanArray mCheckStates = new SparseBooleanArray();
        // Recycled rows are reused; only new rows are inflated.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_conf_call, parent, false);
        }


        CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
        tv.setText(e.getText());

        // State 1 marks the row activated with the pressed background and state 0 clears it with
        // the normal one. Any other state returns early, keeping the recycled view's previous
        // background, activation and text color.
        if (e.getState()==1)
        {
            convertView.setActivated(true);
            convertView.setBackgroundResource(R.drawable.layerlist_pressed);
        }
        else if (e.getState()==0)
        {
            convertView.setActivated(false);
            convertView.setBackgroundResource(R.drawable.layerlist);
        }
        else
        {
            return convertView;

        }

        tv.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        return convertView;
    }


}
