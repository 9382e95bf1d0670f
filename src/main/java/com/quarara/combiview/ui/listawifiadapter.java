/*
 * Adapter that draws a list of networks, each given as one string of three fields separated by the
 * character with code 1: name, signal strength and a flag for the open-network icon. getView
 * splits the string, shows the name, colors five signal bars from the strength and shows or hides
 * the icon. The constructor logs each entry, so the list must be non-null when the adapter is
 * built.
 */
package com.quarara.combiview.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;

import java.util.List;

public class listawifiadapter extends BaseAdapter {
    private Context context;

    public List<String> objects;

    public listawifiadapter(Context context, List<String> objects){
        this.context=context;
        this.objects=objects;
        for (int i=0;i<objects.size();i++) {
            Log.e("listwifi",objects.get(i));
        }
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int pos, View convertView, ViewGroup viewGroup) {
        View rowView;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if (convertView == null) {
            rowView = inflater.inflate(R.layout.wifi_item, null);
        } else {
            rowView = convertView;
        }

        // Rows are recycled, so every branch below sets all five bars and the icon visibility;
        // otherwise a reused row would keep the previous network's look.
        String s=objects.get(pos);

        // fields separated by char 1: name, signal strength, flag for the openwifi icon
        String []subs=s.split(Character.toString ((char) 1));

        TextView ssidText = rowView.findViewById(R.id.label);

        View v1=rowView.findViewById(R.id.wifitacca1);
        View v2=rowView.findViewById(R.id.wifitacca2);
        View v3=rowView.findViewById(R.id.wifitacca3);
        View v4=rowView.findViewById(R.id.wifitacca4);
        View v5=rowView.findViewById(R.id.wifitacca5);

        ssidText.setText((subs[0]));
        // Strength bands: below 60 one red bar; 60 to 69 two yellow; 70 to 79 three yellow; 80 to
        // 89 four green; 90 and up all five green. Example: a strength of 75 fails the first two
        // tests and lands in the third, giving three yellow bars and two gray.
        int strength=Integer.parseInt(subs[1]);
        if (strength<60){
            v1.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.red), -2));
            v2.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
            v3.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
            v4.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
            v5.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
        }
        else if (strength<70){
            v1.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.yellow), -2));
            v2.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.yellow), -2));
            v3.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
            v4.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
            v5.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
        }
        else if (strength<80){
            v1.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.yellow), -2));
            v2.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.yellow), -2));
            v3.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.yellow), -2));
            v4.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
            v5.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
        }
        else if (strength<90){
            v1.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));
            v2.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));
            v3.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));
            v4.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));
            v5.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.light_gray), -2));
        }
        else {
            v1.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));
            v2.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));
            v3.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));
            v4.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));
            v5.setBackgroundTintList(Utility.getPressedListState(context, context.getResources().getColor(R.color.green), -2));

        }



        // Only the exact string "1" shows the icon; INVISIBLE rather than GONE keeps the icon's
        // space in the row.
        if (subs[2].equals("1"))
           rowView.findViewById(R.id.openwifi).setVisibility(View.VISIBLE);
        else
            rowView.findViewById(R.id.openwifi).setVisibility(View.INVISIBLE);


        return rowView;



    }
    /**
     * getItem gives null and getItemId 0 for every row; the row strings are read from objects by
     * position.
     */
    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }









}
