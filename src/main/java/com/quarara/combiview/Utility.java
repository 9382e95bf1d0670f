/*
 * Static helpers used by the screens. They build three dialogs: a loading dialog the user cannot
 * close, an error dialog, and a custom-layout message dialog that can finish its Activity. They
 * also give a Snackbar shortcut, a red-outline background for fields in error, a pressed/normal
 * ColorStateList, and a lookup from a two-digit month to its Italian name. The fixed month array
 * is the only state they hold.
 */
package com.quarara.combiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

/**
 * Static helpers shared by the screens: dialogs, the red error outline of the fields, pressed
 * colours and the Italian month names.
 */
public class Utility
{
    /**
     * Index 0 is January, so month number n maps to mesi[n - 1].
     */
    private static final String[] mesi = {"gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno",
            "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre"};

    /**
     * Shows a loading dialog the user cannot close; the caller dismisses it. A null message shows
     * the default loading text.
     */
    public static AlertDialog showLoading(Context ctx, String message)
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx, R.style.myCustomMaterialAlertDialog);
        builder.setMessage(message != null ? message : ctx.getString(R.string.loading));
        builder.setView(new ProgressBar(ctx));
        // Back and taps outside do nothing, so the dialog stays up until the caller dismisses the
        // returned instance.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static void showError(Context ctx, String message)
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx, R.style.myCustomMaterialAlertDialog);
        builder.setTitle(ctx.getString(R.string.err));
        builder.setMessage(message);
        // A null listener still closes the dialog when OK is tapped, because AlertDialog buttons
        // dismiss by default.
        builder.setPositiveButton(ctx.getString(R.string.okButtonText), null);
        builder.show();
    }

    /**
     * Message dialog on alertdialog_confirm. With close true, OK also finishes the calling Activity.
     */
    public static void showAllert(final Context ctx, String title, String message, final boolean close)
    {
        final Dialog alertDialog = new Dialog(ctx);
        alertDialog.setContentView(R.layout.alertdialog_confirm);
        alertDialog.setCancelable(true);
        // Clears the window's default background, so only the layout's own drawing shows around
        // the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button okbtn = alertDialog.findViewById(R.id.okbtn);
        TextView t = alertDialog.findViewById(R.id.title);
        TextView m = alertDialog.findViewById(R.id.message);
        t.setText(title);
        // With a null message, the message view keeps the visibility the layout gives it.
        if (message != null)
        {
            m.setVisibility(View.VISIBLE);
            m.setText(message);
        }
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (close)
                    ((Activity) ctx).finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Red-outlined rounded background that marks a field in error. A new instance each call.
     */
    public static Drawable strokeBackground(Activity a)
    {
        // Sizes are in dp scaled by density: at density 2 the corner radius is 10 px and the
        // stroke 2 px. The int cast truncates, so below density 1 the stroke becomes 0 px.
        float density = a.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(a.getResources().getColor(R.color.white));
        bg.setCornerRadius(5 * density);
        bg.setStroke((int) (1 * density), a.getResources().getColor(R.color.red));
        return bg;
    }

    public static ColorStateList getPressedListState(Context ctx, int normal, int pressed)
    {
        // States are matched in order and the empty set matches anything, so it must stay last or
        // the pressed colour would never show.
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{pressed, normal});
    }

    /**
     * "01".."12" to the Italian month name.
     */
    public static String parseMounth(String mm)
    {
        // Example: "03" parses to 3 and gives mesi[2], "marzo"; "00", "13" or non-digits throw
        // instead.
        return mesi[Integer.parseInt(mm) - 1];
    }

    public static void showBottomSnack(Activity a, String text)
    {
        // android.R.id.content is the Activity's content root, so the Snackbar attaches to the
        // whole screen.
        Snackbar.make(a.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }
}
