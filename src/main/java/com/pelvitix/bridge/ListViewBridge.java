/*
 * Connects a script to list-like views held as a plain View: a standard ListView, or the
 * PLA_ListView, MultiColPullListView and PullListView variants. dispatch turns each opcode into a
 * call on a ListTemplateAdapter, on the empty-text view, or on the concrete view after an
 * instanceof check. An operation the current view type does not match therefore does nothing and
 * leaves the result slot as it was. setAdapter must be called before any opcode that uses the
 * adapter, and registerMethods must run before scripts can call these names.
 */
package com.pelvitix.bridge;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitix.script.BridgeMethod;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.ListTemplateAdapter;
import com.pelvitix.ui.PLA.MultiColPullListView;
import com.pelvitix.ui.PLA.PLA_ListView;
import com.pelvitix.ui.PullListView;

public final class ListViewBridge extends ViewElement {
    /**
     * Shared prototype for every instance; registerMethods fills it.
     */
    static final ScriptObject methods = new ScriptObject(PROTOTYPE);

    ListTemplateAdapter adapter = null;
    /**
     * Optional; when null, reload skips the visibility switch and hintText writes no result.
     */
    public TextView emptyView = null;//没数据时才出现

    /**
     * hintText, with count -1, registers only its read opcode 1007; dispatch also handles 1008,
     * which writes the text taken from the passing slot.
     */
    public static void registerMethods() {
        //声明属性
        declareProperties(methods);
        //声明方法
        methods.defineMethod("setDataSource", new BridgeMethod(1003, 1))
                .defineMethod("deleteItem", new BridgeMethod(1001, 1))
                .defineMethod("addItem", new BridgeMethod(1002, 1))
                .defineMethod("reload", new BridgeMethod(1004, 0))
                .defineMethod("getScrollX", new BridgeMethod(1017, 0))
                .defineMethod("getScrollY", new BridgeMethod(1018, 0))
                .defineMethod("scrollTo", new BridgeMethod(1005, 2))
                .defineMethod("setSelection", new BridgeMethod(1006, 1))
                .defineMethod("getSelection", new BridgeMethod(1011, 0))
                .defineMethod("hintText", new BridgeMethod(1007, -1))
                .defineMethod("showFooter", new BridgeMethod(1009, 1))
                .defineMethod("showHeader", new BridgeMethod(1010, 1))
                .defineMethod("isExistsHeader", new BridgeMethod(1012, 0))
                .defineMethod("isExistsFooter", new BridgeMethod(1013, 0))
                .defineMethod("hideRefreshLoading",new BridgeMethod(1014, 0))
                .defineMethod("showRefreshLoading",new BridgeMethod(1015, 0))
                .defineMethod("getHeaderItemCnt",new BridgeMethod(1016, 0))
        ;
    }

    public ListViewBridge(ScriptObject owner, View ui) {
        super(methods, owner, ui);
    }

    public final void setAdapter(ListTemplateAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Arguments sit at passing+2 and passing+3 of the frame, and results go to passing. Header and
     * footer visibility go through the adapter, while the existence checks ask the view itself.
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
                // list; any non-array value throws.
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
                // After refreshing, the empty view is VISIBLE for 0 rows and GONE for 1 or more.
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
                // Pixel offsets through View.scrollTo, used the same way for every view type.
                view.scrollTo(x, y);
                break;
            }
            case 1006: {
                int pos = args.getInt(passing + 2);
                // Only a ListView moves to pos; a PLA_ListView has its selection reset.
                if (view instanceof ListView) {
                    ((ListView) view).setSelection(pos);
                } else if (view instanceof PLA_ListView) {
                    ((PLA_ListView) view).resetSelection();
                }
                break;
            }
            case 1007: {
                if (emptyView != null) {
                    args.set(passing, emptyView.getText());
                }
                break;
            }
            case 1008: {
                if (emptyView != null) {
                    emptyView.setText(args.getString(passing));
                }
                break;
            }
            case 1009: {//footer
                adapter.setFooterVisible(args.getBoolean(passing + 2));
                break;
            }
            case 1010: {//header
                adapter.setHeaderVisible(args.getBoolean(passing + 2));
                break;
            }
            case 1011: {
                // A ListView reports its selected position, -1 when none; a PLA_ListView has its
                // selection cleared and reports -1.
                if (view instanceof ListView) {
                    args.set(passing, (double) ((ListView) view).getSelectedItemPosition());
                } else if (view instanceof PLA_ListView) {
                    ((PLA_ListView) view).clearSelection();
                    args.set(passing, -1.0);
                }
                break;
            }
            case 1012: {//header
                // The answer is a boolean; the ListView branch counts header views, and the
                // MultiColPullListView branch uses getHeaderCount.
                if (view instanceof ListView) {
                    args.set(passing, ((ListView) view).getHeaderViewsCount() > 0);
                } else if (view instanceof MultiColPullListView) {
                    args.set(passing, ((MultiColPullListView) view).getHeaderCount() > 0);
                }
                break;
            }
            case 1013: {//footer
                if (view instanceof ListView) {
                    args.set(passing, ((ListView) view).getFooterViewsCount() > 0);
                } else if (view instanceof MultiColPullListView) {
                    args.set(passing, ((MultiColPullListView) view).getFooterCount() > 0);
                }
                break;
            }
            case 1014: {//hide refresh icon
                // Only the two pull-to-refresh types react; on a plain ListView this does nothing.
                if (view instanceof PullListView) {
                    ((PullListView) view).resetHeader();
                } else if (view instanceof MultiColPullListView) {
                    ((MultiColPullListView) view).resetHeader();
                }
                break;
            }
            case 1015: {//show refresh icon
                // Starts the refresh indicator on the same two view types that hideRefreshLoading
                // resets.
                if (view instanceof PullListView) {
                    ((PullListView) view).startRefreshing();
                } else if (view instanceof MultiColPullListView) {
                    ((MultiColPullListView) view).startRefreshing();
                }
                break;
            }
            case 1016: {//header count
                // The count is returned as a double, from getHeaderViewsCount for a ListView or
                // getHeaderCount for a PLA_ListView.
                if (view instanceof ListView) {
                    args.set(passing, (double) ((ListView) view).getHeaderViewsCount());
                } else if (view instanceof PLA_ListView) {
                    args.set(passing, (double) ((PLA_ListView) view).getHeaderCount());
                }
                break;
            }
            case 1017: {
                // Scroll offsets are pixel values read from the View.
                args.set(passing, this.view.getScrollX());
                break;
            }
            case 1018: {
                args.set(passing, this.view.getScrollY());
                break;
            }
            // Any other opcode, including the shared view properties, goes to
            // ViewElement.dispatch.
            default:
                super.dispatch(p, args, passing, len);
                break;
        }
    }
}
