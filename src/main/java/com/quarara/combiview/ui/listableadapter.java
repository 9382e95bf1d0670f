/*
 * Adapter that shows one row per string and passes row taps and reset-button taps, with the row
 * position, to the hosting activity. The context must be an addDeviceActivity, since both click
 * handlers cast it to that type.
 */
package com.quarara.combiview.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarara.combiview.R;

import java.util.ArrayList;
import java.util.List;

public class listableadapter extends BaseAdapter {
    private Context context;

    public List<String> objects;
    public boolean  isble;


    public listableadapter(Context context, List<String> objects,boolean isble){
        this.context=context;
        this.objects=objects;
        this.isble=isble;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int pos, View convertView, ViewGroup viewGroup) {
        View rowView;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if (convertView == null) {
            rowView = inflater.inflate(R.layout.add_device_item, null);
        } else {
            rowView = convertView;
        }
        String s=objects.get(pos);
        TextView titleText = rowView.findViewById(R.id.titleDevice);
        LinearLayout mainlayout = rowView.findViewById(R.id.mainLayout);
        Button b=rowView.findViewById(R.id.btnreset);
        titleText.setText(s);
        mainlayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                ((addDeviceActivity)context).setwifi(pos);



            }

        });
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                ((addDeviceActivity)context).resetBLE(pos);



            }

        });


        return rowView;



    }
    /**
     * Row count follows objects; getItem gives null and getItemId gives 0 for every row, so rows
     * are reached by position into objects.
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




    public static ArrayList<String> sensornumstate = new ArrayList<String>();









}
