/*
 * Exposes an ImageView to scripts. "src" reads or sets the image, "scaleType" reads or sets the
 * scale type, and "setTouchable" switches a MatrixTouchListener on or off. Only the read opcodes
 * of src and scaleType are registered. Their write opcodes, one higher, are handled in dispatch
 * and take the new value from the passing slot itself.
 */
package com.pelvitix.bridge;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.pelvitix.ActivityCreator;
import com.pelvitix.script.BridgeMethod;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.ByteContent;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.MatrixTouchListener;
import com.pelvitix.util.AmoUtils;

public final class ImageViewBridge extends ViewElement {

    static final ScriptObject methods = new ScriptObject(PROTOTYPE);

    public static void registerMethods() {
        declareProperties(methods);
        methods.defineMethod("src", new BridgeMethod(1000, -1))
                .defineMethod("scaleType", new BridgeMethod(1002, -1))
                .defineMethod("setTouchable", new BridgeMethod(1004, 1));
    }


    public ImageViewBridge(ScriptObject owner, ImageView view) {
        super(methods, owner, view);
    }

    @Override
    public final void dispatch(int p, JsonArray data, int passing, int len) {
        switch (p) {
            case 1000:
                // Returns the Drawable object itself, not a path; the write branch accepts a
                // Drawable back unchanged.
                data.set(passing, ((ImageView) view).getDrawable());
                break;
            case 1001:
                Object obj = data.getObject(passing);
                // A string is loaded through ActivityCreator, so the view's context must be one.
                // Any value other than a string, Drawable or ByteContent, null included, clears
                // the image.
                if (obj instanceof String) {
                    ActivityCreator activity = (ActivityCreator) view.getContext();
                    ((ImageView) view).setImageDrawable(activity.loadImage((ImageView) view, BridgeValues.asString(obj)));
                } else if (obj instanceof Drawable) {
                    ((ImageView) view).setImageDrawable((Drawable) obj);
                } else if (obj instanceof ByteContent) {
                    ((ImageView) view).setImageDrawable(((ByteContent) obj).getDrawable());
                } else {
                    ((ImageView) view).setImageDrawable(null);
                }
                break;
            case 1002:
                // Returns the enum name, for example "CENTER_INSIDE"; the write branch converts a
                // string back through AmoUtils.parseScaleType.
                data.set(passing, ((ImageView) view).getScaleType().toString());
                break;
            case 1003:
                ((ImageView) view).setScaleType(AmoUtils.parseScaleType(data.getString(passing)));
                break;
            case 1004://开启缩放图片
                // Enabling keeps the current scale type. Disabling resets it to CENTER_INSIDE and
                // removes the touch listener.
                boolean matrix = data.getBoolean(passing + 2);
                if (matrix) {
                    view.setOnTouchListener(new MatrixTouchListener());
                } else {
                    ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    view.setOnTouchListener(null);
                }
                break;

            default:
                super.dispatch(p, data, passing, len);
                break;
        }
    }


}
