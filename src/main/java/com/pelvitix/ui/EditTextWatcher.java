/*
 * Connects an Android text field to the script layer. Once the field's text has changed, it asks
 * the creator for the script component and the "onTextChange" handler of that field. It then
 * invokes the handler with one argument object whose "sender" entry holds the component. The
 * before and during callbacks do nothing.
 */
package com.pelvitix.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelvitix.ActivityCreator;
import com.pelvitix.script.ScriptObject;

/**
 * 文本框改变类。
 */
public final class EditTextWatcher implements TextWatcher {
  /**
   * 文本框对象。
   */
  public EditText editText;

  /**
   * 页面创建类。
   */
  public ActivityCreator creator;

  /**
   * 初始化 <code>EditTextWatcher</code> 类的新实例。
   * 
   * @param editText
   *          文本框。
   * @param creator
   *          页面创建类。
   */
  public EditTextWatcher(EditText editText, ActivityCreator creator) {
    this.editText = editText;
    this.creator = creator;
  }

  @Override
  public void afterTextChanged(Editable s) {
    // 触发了对应事件
    ScriptObject args = new ScriptObject(ScriptObject.PROTOTYPE);
    args.put("sender", creator.getComponent(editText));
    creator.invokeEvent(creator.getEventHandler(editText, "onTextChange"), new Object[] { args });
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
