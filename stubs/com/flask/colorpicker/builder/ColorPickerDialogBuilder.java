// Stand-in for the colour picker library com.flask.colorpicker: a small working picker dialog. It shows
// `density` swatches around the colour wheel (and the initial colour); the one tapped last goes to the
// positive button's listener.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.flask.colorpicker.ColorPickerView;

public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private final Context context;
    private int selectedColor;
    private int density = 8;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        selectedColor = color;
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(String text, ColorPickerClickListener listener) {
        builder.setPositiveButton(text, (dialog, which) ->
                listener.onClick(dialog, selectedColor, new Integer[]{selectedColor}));
        return this;
    }

    public AlertDialog build() {
        LinearLayout swatches = new LinearLayout(context);
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i <= density; i++) {
            // The first swatch is the initial colour, then the hues around the wheel.
            int color = i == 0 ? selectedColor : Color.HSVToColor(new float[]{360f * (i - 1) / density, 1f, 1f});
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> selectedColor = color);
            swatches.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(swatches);
        builder.setView(scroll);
        return builder.create();
    }
}
