package com.pelrelio.parent.planner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.blabloo.R;

import java.util.ArrayList;

/**
 * Rows of one planner cell: the listen entry (getDays() = listen id), each mode (getHour() = mode
 * code) and each app (its icon).
 */
public class PlannerCellAdapter extends ArrayAdapter<PlannerData> {

    // Listen ids 0..10, in PlannerModeDialog's access order
    private static final int[] LISTEN_ICONS = {R.drawable.acenar, R.drawable.adormir, R.drawable.aestudiar,
            R.drawable.lavardientes, R.drawable.vamonos, R.drawable.aducharse, R.drawable.hablar, R.drawable.deporte,
            R.drawable.prayer, R.drawable.contestame, R.drawable.apagar};
    private static final int[] LISTEN_LABELS = {R.string.acomer, R.string.adormir, R.string.aestudiar,
            R.string.alavarselosdientes, R.string.vamonos, R.string.aducharse, R.string.hablemos, R.string.ajugar,
            R.string.pausar, R.string.contestame, R.string.apagar};
    // Mode codes 0..9, as PlannerModeDialog stores them
    private static final int[] MODE_ICONS = {R.drawable.recieninstall, R.drawable.destacadas, R.drawable.estudio,
            R.drawable.juegoonline, R.drawable.ebook, R.drawable.musica, R.drawable.camara, R.drawable.snapchat,
            R.drawable.completo, R.drawable.completo_disabled};
    private static final int[] MODE_LABELS = {R.string.modorecentylyinstalled, R.string.modefeatured,
            R.string.modoestudio, R.string.modegames, R.string.modeebook, R.string.modemedialplayer,
            R.string.modecamera, R.string.modesocialnetworks, R.string.modefull, R.string.mode_alllimited};

    public PlannerCellAdapter(Context context, ArrayList<PlannerData> data, int kind) {
        super(context, 0, data);
    }

    public static Drawable getListenIcon(Context c, int listenId) {
        return c.getResources().getDrawable(LISTEN_ICONS[listenId]);
    }

    public static Drawable getModeIcon(Context c, int modeId) {
        return c.getResources().getDrawable(MODE_ICONS[modeId]);
    }

    public static String getListenLabel(Context c, int listenId) {
        return c.getString(LISTEN_LABELS[listenId]);
    }

    public static String getModeLabel(Context c, int modeId) {
        return c.getString(MODE_LABELS[modeId]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlannerData item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_planner_cell, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.imgLogo);
        TextView label = (TextView) convertView.findViewById(R.id.txtOpc);
        Drawable d = null;
        String text = "";
        try {
            if (item.getDays() >= 0) {
                d = getListenIcon(getContext(), item.getDays());
                text = getListenLabel(getContext(), item.getDays());
            } else if (item.getHour() >= 0) {
                d = getModeIcon(getContext(), item.getHour());
                text = getModeLabel(getContext(), item.getHour());
            } else {
                d = item.getIcon();
                text = item.getAppName();
            }
        } catch (Exception e) {
        }
        icon.setImageDrawable(d);
        label.setText(text);
        return convertView;
    }
}
