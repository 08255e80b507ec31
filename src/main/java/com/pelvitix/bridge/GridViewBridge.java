/*
 * Connects a script to an Android GridView. Script calls arrive in dispatch as an opcode plus a
 * JsonArray frame, and each becomes a call on a ListTemplateAdapter or on the GridView itself. The
 * method table stays empty until registerMethods fills it, and setAdapter must be called before
 * any opcode that touches the adapter. Results are written back into the frame at offset passing,
 * while call arguments are read from passing+2 onward. Unknown opcodes fall through to
 * ViewElement.dispatch.
 */
package com.pelvitix.bridge;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvitix.script.BridgeMethod;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.ListTemplateAdapter;

/**
 * Script bridge exposing GridView operations.
 */
public final class GridViewBridge extends ViewElement {
    /**
     * Shared prototype for every instance; it holds nothing until registerMethods adds the view
     * properties and the grid methods.
     */
    static final ScriptObject methods = new ScriptObject(PROTOTYPE);

    ListTemplateAdapter adapter = null;
    /**
     * Optional; when null, reload skips the visibility switch and hintText leaves the result slot
     * unchanged.
     */
    public TextView emptyView = null;//没数据时才出现

    public GridViewBridge(ScriptObject owner, GridView ui) {
        super(methods, owner, ui);
    }

    /**
     * Each entry pairs a script name with an opcode and an argument count. hintText, with count
     * -1, is registered under its read opcode 1007 only; dispatch also handles 1008, which writes
     * the text.
     */
    public static void registerMethods() {
        //声明属性
        declareProperties(methods);
        //声明方法
        methods.defineMethod("setDataSource", new BridgeMethod(1003, 1))
                .defineMethod("deleteItem", new BridgeMethod(1001, 1))
                .defineMethod("addItem", new BridgeMethod(1002, 1))
                .defineMethod("reload", new BridgeMethod(1004, 0))
                .defineMethod("scrollTo", new BridgeMethod(1005, 2))
                .defineMethod("setSelection", new BridgeMethod(1006, 1))
                .defineMethod("getSelection", new BridgeMethod(1011, 0))
                .defineMethod("hintText", new BridgeMethod(1007, -1))
                .defineMethod("getScrollX", new BridgeMethod(1021, 0))
                .defineMethod("getScrollY", new BridgeMethod(1022, 0));
    }

    public final void setAdapter(ListTemplateAdapter adapter) {
        this.adapter = adapter;
    }


    /**
     * For a call such as scrollTo(10, 40), the frame holds 10 at passing+2 and 40 at passing+3.
     * Getters instead store their value at passing.
     */
    @Override
    public final void dispatch(int p, final JsonArray args, final int passing, int len) {

        switch (p) {
            case 1001: {
                adapter.removeItem(args.getInt(passing + 2));
                break;
            }
            case 1002: {
                adapter.addItem(args.getObject(passing + 2));
                break;
            }
            case 1003: {
                Object item = args.getObject(passing + 2);
                // A null argument becomes an empty JsonArray, so setDataSource(null) clears the
                // grid instead of failing; any non-array value throws.
                if (item == null) {
                    item = new JsonArray();
                }
                if (item instanceof JsonArray) {
                    adapter.setDataSource((JsonArray) item);
                } else {
                    throw new IllegalArgumentException("setDataSource argum must Array ");
                }
                break;
            }
            case 1004: {
                // Refreshes the grid from the adapter, then shows the empty view only when the
                // data source has no rows: 0 rows makes it VISIBLE, 3 rows make it GONE.
                adapter.notifyDataSetChanged();
                if (emptyView != null) {
                    if (adapter.dataSource.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case 1005: {
                int x = args.getInt(passing + 2);
                int y = args.getInt(passing + 3);
                // View.scrollTo takes pixel offsets of the content, not an item position.
                GridView view = (GridView) this.view;
                view.scrollTo(x, y);
                break;
            }
            case 1006: {
                int pos = args.getInt(passing + 2);
                GridView view = (GridView) this.view;
                view.setSelection(pos);
                break;
            }
            case 1007: {
                if (emptyView != null) {
                    args.set(passing, emptyView.getText());
                }
                break;
            }
            case 1008: {
                // Setter half of hintText: the new text is read from passing itself, not from
                // passing+2.
                if (emptyView != null) {
                    emptyView.setText(args.getString(passing));
                }
                break;
            }
            case 1011: {
                GridView view = (GridView) this.view;
                // Numbers go back to scripts as doubles; with nothing selected, GridView reports
                // AdapterView.INVALID_POSITION, which is -1.
                args.set(passing, (double) view.getSelectedItemPosition());
                break;
            }

            case 1021: {
                // Scroll offsets are pixel values, also returned as doubles.
                args.set(passing, (double) ((GridView) view).getScrollX());
                break;
            }
            case 1022: {
                args.set(passing, (double) ((GridView) view).getScrollY());
                break;
            }
            default:
                super.dispatch(p, args, passing, len);
                break;
        }
    }

}
