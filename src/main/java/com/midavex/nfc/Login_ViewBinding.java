/*
 * Binds Login's one view field and releases it: the constructor looks up nserie_tv in the given
 * view tree, or the window's decor view, and fails if it is missing. unbind clears the field and
 * throws on a second call.
 */
package com.midavex.nfc;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class Login_ViewBinding implements Unbinder {
  private Login target;

  public Login_ViewBinding(Login target) {
    this(target, target.getWindow().getDecorView());
  }

  public Login_ViewBinding(Login target, View source) {
    this.target = target;

    target.nserieTV = Utils.findRequiredViewAsType(source, R.id.nserie_tv, "field 'nserieTV'", TextView.class);
  }

  @Override
  public void unbind() {
    Login target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nserieTV = null;
  }
}
