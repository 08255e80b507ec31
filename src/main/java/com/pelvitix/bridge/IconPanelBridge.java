/*
 * Lets a script manage the icons of a PagedGridLayout: list, read, insert, update and remove
 * AppIconItem entries, and toggle the panel's edit, click, "more" and layout-suspension modes.
 * Icons cross the bridge as ScriptObjects keyed "key", "title", "iconImg", "badgeNum",
 * "deleteEnable" and "bg". These keys map to the item's label, caption, iconName, badgeCount,
 * deletable and background. createItem builds new icons from such an object, and dispatch reads
 * call arguments from passing+2 onward and writes results to passing. registerMethods must fill
 * the shared method table before these names can be called.
 */
package com.pelvitix.bridge;

import java.util.ArrayList;
import java.util.Objects;

import com.pelvitix.script.BridgeMethod;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.AppIconItem;
import com.pelvitix.ui.PagedGridLayout;
import com.pelvitix.util.AmoUtils;

/**
 * <p>icon栏</p>
 */
public final  class IconPanelBridge extends ViewElement {

  /**
   * Shared prototype for every instance; it stays empty until registerMethods runs.
   */
  static final  ScriptObject methods = new ScriptObject(PROTOTYPE);

  public static void registerMethods(){
    declareProperties(methods);
    methods.defineMethod("getItemCount", new BridgeMethod(1000,0))
        .defineMethod("getItem", new BridgeMethod(1001,1))
        .defineMethod("getItemList", new BridgeMethod(1002,0))
        .defineMethod("removeItem", new BridgeMethod(1003,0))
        .defineMethod("insertItem", new BridgeMethod(1004,2))
        .defineMethod("updateItem", new BridgeMethod(1005,2))
        .defineMethod("showMoreIcon", new BridgeMethod(1006,1))
        .defineMethod("setEditable", new BridgeMethod(1007,1))
        .defineMethod("isEditMode", new BridgeMethod(1008,0))
        .defineMethod("setEditMode", new BridgeMethod(1009,1))  //true:展示删除图标，false 隐藏删除图标
        .defineMethod("suspendLayout", new BridgeMethod(1010,1)) //暂停重排算法
        .defineMethod("updateItemLayout", new BridgeMethod(1011,0)) //强制刷新排版
        .defineMethod("removeAll", new BridgeMethod(1012,0)); //移除全部icon
  }


  public IconPanelBridge(ScriptObject owner, PagedGridLayout view) {
    super(methods, owner, view);
  }


  /**
   * Builds an AppIconItem for the layout and copies over only the keys present in temp, so absent
   * keys keep the item's defaults. pos goes straight to addItemAt; insertItem passes -1 when the
   * script gives no position.
   */
  private void createItem(int pos,ScriptObject temp){
    PagedGridLayout grid = (PagedGridLayout)this.view;
    AppIconItem icon = new AppIconItem(Objects.requireNonNull(grid));

    if(temp.get("key") != null){
      icon.label =  temp.getString("key");
    }
    if(temp.get("title") != null){
      icon.caption =  temp.getString("title");
    }
    if(temp.get("iconImg") != null){
      icon.iconName =  temp.getString("iconImg");
    }

    if(temp.get("badgeNum") != null){
      // badgeNum arrives as a script number, so a value such as 3.7 is truncated to 3.
      icon.badgeCount = (int)temp.getNumber("badgeNum");
    }
    if(temp.get("deleteEnable") != null){
      icon.deletable = temp.getBoolean("deleteEnable");
    }
    if(temp.get("bg") != null){
      icon.background =  AmoUtils.parseDrawable(temp.getString("bg"),false);
    }

    grid.addItemAt(pos,icon);
  }


  @Override
  public final void dispatch(int p, JsonArray args, int passing, int len) {
    // Cast once for the cases that use grid; the later cases cast view again themselves.
    PagedGridLayout grid = (PagedGridLayout)this.view;
    switch (p){
      case 1000:{
        args.set(passing,grid.getItemCount());
        break;
      }
      case 1001:{
        AppIconItem item =  grid.getItem(args.getInt(passing+2));
        // When the layout has no item for the index, the script receives null instead of an
        // object.
        if(null == item){
          args.set(passing,null);
        }else{
          // The object echoes the requested index and the icon's fields under the same keys
          // createItem reads, except "bg".
          ScriptObject vo = new ScriptObject(PROTOTYPE);
          vo.put("index",args.getInt(passing+2));
          vo.put("badgeNum",item.badgeCount);
          vo.put("deleteEnable",item.deletable);
          vo.put("title",item.caption);
          vo.put("key",item.label);
          vo.put("iconImg",item.iconName);
          args.set(passing,vo);
        }
        break;
      }
      case 1002:{
        JsonArray res = new JsonArray();
        ArrayList<AppIconItem> ary = grid.getItems();
        // Each icon's list position becomes its "index", and res is filled at the same positions,
        // so res[e] describes grid item e.
        for (int e = 0;e<ary.size();e++){
          AppIconItem item = ary.get(e);
          ScriptObject vo = new ScriptObject(PROTOTYPE);
          vo.put("index",e);
          vo.put("badgeNum",item.badgeCount);
          vo.put("deleteEnable",item.deletable);
          vo.put("title",item.caption);
          vo.put("key",item.label);
          vo.put("iconImg",item.iconName);
          res.set(e,vo);
        }
        args.set(passing,res);
        break;
      }
      case 1003:{
        grid.removeItem(args.getInt(passing+2));
        break;
      }
      case 1004:{
        Object first = args.getObject(passing+2);
        Object second = args.getObject(passing+3);
        // insertItem accepts either (object), which passes position -1, or (position, object); for
        // example, insertItem(2, {title: "Mail"}) takes the second branch with pos 2. Any other
        // shape only shows a toast and inserts nothing.
        if(first instanceof ScriptObject){
          createItem(-1,(ScriptObject) first);
        }else if (second instanceof ScriptObject){
          // first is read as a position only after second has been confirmed as the object.
          int pos =(int) BridgeValues.asNumber(first);
          createItem(pos,(ScriptObject) second);
        }else{
          AmoUtils.showToast(view.getContext(),"IconPanel insertItem调用参数不正确",false);
        }
        break;
      }
      case 1005:{
        int pos = args.getInt(passing+2);
        Object param = args.getObject(passing+3);
        // A non-object second argument is reported by a toast, and the panel is left unchanged.
        if(!(param instanceof ScriptObject)){
          AmoUtils.showToast(view.getContext(),"IconPanel updateItem第二个参数必须是Object对象",false);
        }else{
          ScriptObject temp = (ScriptObject)param;
          // An unknown position changes nothing. Unlike createItem, every field except "key" goes
          // through the item's setters rather than direct assignment.
          AppIconItem icon = ((PagedGridLayout)view).getItem(pos);
          if(null != icon){
            if(temp.get("key") != null){
              icon.label =  temp.getString("key");
            }
            if(temp.get("title") != null){
              icon.setTitle(temp.getString("title"));
            }
            if(temp.get("iconImg") != null){
              icon.setIcon(temp.getString("iconImg"));
            }
            if(temp.get("badgeNum") != null){
              icon.setBadgeCount((int)temp.getNumber("badgeNum"));
            }
            if(temp.get("deleteEnable") != null){
              icon.setDeletable(temp.getBoolean("deleteEnable"));
            }
            if(temp.get("bg") != null){
              icon.setBackground(AmoUtils.parseDrawable(temp.getString("bg"),false));
            }
          }
        }
        break;
      }
      case 1006:{
        ((PagedGridLayout) view).setMoreShown(args.getBoolean(passing+2));
        break;
      }
      case 1007:{
        ((PagedGridLayout) view).setClickEnabled(args.getBoolean(passing+2));
        break;
      }
      case 1008:{
        //查看是否处于编辑状态
        args.set(passing,((PagedGridLayout) view).isEditMode());
        break;
      }
      case 1009:{
        //是否显示删除图标
        ((PagedGridLayout) view).setEditMode(args.getBoolean(passing+2));
        break;
      }
      case 1010:{
        //是否暂停layout算法
        ((PagedGridLayout) view).setSuspendLayout(args.getBoolean(passing+2));
        break;
      }
      case 1011:{
        //强制刷新排版
        ((PagedGridLayout) view).relayout(false);
        break;
      }
      case 1012:{
        //移除所有icon
        ((PagedGridLayout) view).clearItems();
        break;
      }

      // Any other opcode goes to ViewElement.dispatch.
      default:{
        super.dispatch(p, args, passing, len);
      }
    }

  }

}
