/*
 * Connects a NotLoggedInScreen to its layout. bind finds the required open_app_btn in the source
 * and gives it a debounced click listener that calls the target's openApp. It returns an unbinder
 * that keeps the button view so unbind can detach that listener later.
 */
package com.elrilio.android.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elrilio.android.R;

public class NotLoggedInScreen$$ViewBinder<T extends NotLoggedInScreen> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.open_app_btn, "method 'openApp'");
    unbinder.openAppBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openApp();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends NotLoggedInScreen> implements Unbinder {
    private T target;

    View openAppBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target marks the bindings as already cleared, so unbind works once and a second
      // call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      openAppBtnView.setOnClickListener(null);
    }
  }
}
