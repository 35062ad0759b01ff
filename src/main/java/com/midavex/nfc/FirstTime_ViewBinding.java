/*
 * Binds the editNserie field of a FirstTime activity to the R.id.editNserie EditText. The view is
 * found under the window's decor view or under a given view, and the field is cleared again on
 * unbind.
 */
package com.midavex.nfc;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FirstTime_ViewBinding implements Unbinder {
  private FirstTime target;

  public FirstTime_ViewBinding(FirstTime target) {
    this(target, target.getWindow().getDecorView());
  }

  public FirstTime_ViewBinding(FirstTime target, View source) {
    this.target = target;

    target.editNserie = Utils.findRequiredViewAsType(source, R.id.editNserie, "field 'editNserie'", EditText.class);
  }

  @Override
  public void unbind() {
    FirstTime target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editNserie = null;
  }
}
