/*
 * Renders call records (DataCall) into list rows in one of two layouts chosen by the adapter's
 * mode. getView reads the mode once per row. Mode 0 fills a history row with an icon for the call
 * type, the contact name or number, a reformatted date and time, and a readable duration. Any
 * other mode fills a two-line row with name and number, plus a check mark driven by the record's
 * action code. A view passed in for reuse is filled as it is, and a new one is inflated only when
 * none is given. Every icon drawn also gets its drawable id stored under the help_show_item tag.
 */
package com.pelrelio.parent.calls;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;

import java.util.ArrayList;

public class CallHistoryAdapter extends ArrayAdapter<DataCall> {
    /**
     * Layout selector: 0 means the call history row and any other value means the two-line list
     * row. setMode only stores the value and triggers no redraw, so it affects only rows drawn
     * afterwards.
     */
    private int mode = 0;

    public CallHistoryAdapter(Context context, ArrayList<DataCall> mcontent, int mMode) {
        super(context, 0, mcontent);

        setMode(mMode);
    }

    public int getMode(){
        return mode;
    }

    public void setMode(int mMode){
        this.mode = mMode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final DataCall call = getItem(position);

        final int modeV = getMode();

        if(modeV == 0) {

            // A recycled view comes back with the previous row's contents, so every field below is
            // set again on each call.
            if(convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_llamadas,parent, false);

            ImageView callTypeIcon = (ImageView)convertView.findViewById(R.id.imgLogo);
            // Type codes map to icons: 1 received, 2 dialed, 3 missed and 5 blocked. Any other
            // code, 4 for example, falls back to the received icon. The tag keeps the drawable id
            // readable later, which the ImageView itself does not report.
            if(call.getTipoLlam() == 1) {
                callTypeIcon.setImageResource(R.drawable.received_call);
                callTypeIcon.setTag(R.id.help_show_item, R.drawable.received_call);
            }
            else if(call.getTipoLlam() == 2) {
                callTypeIcon.setImageResource(R.drawable.dialed_call);
                callTypeIcon.setTag(R.id.help_show_item, R.drawable.dialed_call);
            }
            else if(call.getTipoLlam() == 3) {
                callTypeIcon.setImageResource(R.drawable.missed_call);
                callTypeIcon.setTag(R.id.help_show_item, R.drawable.missed_call);
            }
            else if(call.getTipoLlam() == 5) {
                callTypeIcon.setImageResource(R.drawable.callblocked);
                callTypeIcon.setTag(R.id.help_show_item, R.drawable.callblocked);
            }
            else {
                callTypeIcon.setImageResource(R.drawable.received_call);
                callTypeIcon.setTag(R.id.help_show_item, R.drawable.received_call);
            }

            // A non-null name, even an empty one, is shown in place of the number; only a null
            // name takes the number branch below.
            if(call.getNombre() != null){
                CheckedTextView txtNom = (CheckedTextView)convertView.findViewById(R.id.txtAuxNum);

                txtNom.setText(call.getNombre());

                TextView txtDate = (TextView) convertView.findViewById(R.id.txtFecha);

                // Fixed offsets expect the date as dd?mm?yyyy and the time as hh?mm?ss, with one
                // separator character between fields. For example, date "07-03-2021" and time
                // "14.05.09" become "07/03/2021 - 14:05:09". Shorter strings throw
                // StringIndexOutOfBoundsException.
                String day = call.getFecha().substring(0, 2);
                String month = call.getFecha().substring(3, 5);
                String year = call.getFecha().substring(6, 10);
                String hour = call.getHora().substring(0, 2);
                String minute = call.getHora().substring(3, 5);
                String second = call.getHora().substring(6, 8);
                txtDate.setText(String.format("%s/%s/%s - %s:%s:%s", day, month, year, hour, minute, second));

                TextView txtAuxHour = (TextView) convertView.findViewById(R.id.txtHora);
                // With no duration the field gets null, which a TextView shows as empty text.
                if(call.getDuracion()!=null){
                    // The duration string is read as whole seconds. 3725 gives 3725 % 60 = 5 s;
                    // 3725 / 60 = 62, 62 % 60 = 2 min and 62 / 60 = 1 h, shown as "1 h 2 min 5 s".
                    // 125 gives "2 min 5 s", because the hour part is added only when it is above
                    // zero. A non-numeric string throws NumberFormatException.
                    int seconds = (Integer.parseInt(call.getDuracion()) % 60);
                    int minutes = (Integer.parseInt(call.getDuracion()) / 60) % 60;
                    int hours = (Integer.parseInt(call.getDuracion()) / 60) / 60;

                    String auxStrMins = String.format("%s min %s s", minutes, seconds);

                    if(hours > 0) {
                        auxStrMins = String.format("%s h %s min %s s", hours, minutes, seconds);
                    }

                    txtAuxHour.setText(auxStrMins);
                }
                else
                    txtAuxHour.setText(call.getDuracion());
            }
            else {
                // Without a name, the number takes the name slot; the date and the duration follow
                // the same offsets and arithmetic as above.
                CheckedTextView txtNom = (CheckedTextView)convertView.findViewById(R.id.txtAuxNum);

                txtNom.setText(call.getNumero());

                TextView txtDate = (TextView) convertView.findViewById(R.id.txtFecha);

                String day = call.getFecha().substring(0, 2);
                String month = call.getFecha().substring(3, 5);
                String year = call.getFecha().substring(6, 10);
                String hour = call.getHora().substring(0, 2);
                String minute = call.getHora().substring(3, 5);
                String second = call.getHora().substring(6, 8);
                txtDate.setText(String.format("%s/%s/%s - %s:%s:%s", day, month, year, hour, minute, second));

                TextView txtAuxHour = (TextView) convertView.findViewById(R.id.txtHora);
                if(call.getDuracion()!=null){
                    int seconds = (Integer.parseInt(call.getDuracion()) % 60);
                    int minutes = (Integer.parseInt(call.getDuracion()) / 60) % 60;
                    int hours = (Integer.parseInt(call.getDuracion()) / 60) / 60;

                    String auxStrMins = String.format("%s min %s s", minutes, seconds);

                    if(hours > 0) {
                        auxStrMins = String.format("%s h %s min %s s", hours, minutes, seconds);
                    }

                    txtAuxHour.setText(auxStrMins);
                }
                else
                    txtAuxHour.setText(String.format("%s s", call.getDuracion()));
            }
        }
        else{
            if(convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_llamadas_listas, parent, false);

            ImageView callTypeIcon = (ImageView) convertView.findViewById(R.id.imgLogo3);
            // This layout has its own icon mapping: codes 1 and 3 both show the blocked icon, 2
            // the dialed icon, and 0 or any other code the received icon.
            switch (call.getTipoLlam()) {
                case 1:
                    callTypeIcon.setImageResource(R.drawable.callblocked);
                    callTypeIcon.setTag(R.id.help_show_item, R.drawable.callblocked);
                    break;
                case 2:
                    callTypeIcon.setImageResource(R.drawable.dialed_call);
                    callTypeIcon.setTag(R.id.help_show_item, R.drawable.dialed_call);
                    break;
                case 3:
                    callTypeIcon.setImageResource(R.drawable.callblocked);
                    callTypeIcon.setTag(R.id.help_show_item, R.drawable.callblocked);
                    break;
                case 0:
                    callTypeIcon.setImageResource(R.drawable.received_call);
                    callTypeIcon.setTag(R.id.help_show_item, R.drawable.received_call);
                    break;
                default:
                    callTypeIcon.setImageResource(R.drawable.received_call);
                    callTypeIcon.setTag(R.id.help_show_item, R.drawable.received_call);
                    break;
            }

            CheckedTextView textoNom = (CheckedTextView)convertView.findViewById(R.id.txtNumNom);

            CheckedTextView textoNum = (CheckedTextView)convertView.findViewById(R.id.txtNumNom2);

            // A null name is turned into an empty string, so the test below needs no null check.
            String nameCall;
            if(call.getNombre() != null)
                nameCall = call.getNombre();
            else
                nameCall = "";

            // With a name, the two views stack: the name is bottom-aligned in the first and the
            // number top-aligned in the second, so they meet in the middle. The second view is
            // made visible again because a recycled row may have had it hidden. Without a name,
            // the number is centred in the first view and the second is removed from the layout
            // with GONE.
            if(!nameCall.equals("")) {
                textoNom.setText(call.getNombre());
                textoNom.setGravity(Gravity.BOTTOM);

                textoNum.setText(call.getNumero());
                textoNum.setGravity(Gravity.TOP);

                textoNum.setVisibility(View.VISIBLE);
            }
            else{
                textoNom.setText(call.getNumero());
                textoNom.setGravity(Gravity.CENTER);

                textoNum.setVisibility(View.GONE);
            }

            // Only action codes 6 (unchecked) and 5 (checked) change the check mark; any other
            // code leaves the view's current checked state.
            if(call.getAccion() == 6) {
                textoNom.setChecked(false);
            }
            else if(call.getAccion() == 5) {
                textoNom.setChecked(true);
            }
        }

        return convertView;
    }
}
