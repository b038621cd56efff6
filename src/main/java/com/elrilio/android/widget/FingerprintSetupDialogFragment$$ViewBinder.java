/*
 * Links a FingerprintSetupDialogFragment to its inflated layout. bind stores the confirm and
 * enable panels as plain views on the fragment. It routes cancelBtn clicks to onCancelClick and
 * enableBtn clicks to onEnableClick. The returned unbinder nulls both panel fields and removes
 * both click listeners, and it can be used only once.
 */
package com.elrilio.android.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elrilio.android.R;

public class FingerprintSetupDialogFragment$$ViewBinder<T extends com.elrilio.android.widget.FingerprintSetupDialogFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The panels are kept as plain View, since the fragment only changes their visibility.
    view = finder.findRequiredView(source, R.id.fingerprint_confirm, "field 'confirm_view'");
    target.confirm_view = view;
    view = finder.findRequiredView(source, R.id.fingerprint_enable, "field 'enable_view'");
    target.enable_view = view;
    view = finder.findRequiredView(source, R.id.cancelBtn, "method 'onCancelClick'");
    // The button is kept in the unbinder so its listener can be removed on unbind.
    unbinder.cancelBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    view = finder.findRequiredView(source, R.id.enableBtn, "method 'onEnableClick'");
    unbinder.enableBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnableClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.elrilio.android.widget.FingerprintSetupDialogFragment> implements Unbinder {
    private T target;

    View cancelBtnView;
    View enableBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Calling unbind twice throws, because the target is set to null after the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Removing the listeners drops the buttons' references to the fragment.
     */
    protected void unbind(T target) {
      target.confirm_view = null;
      target.enable_view = null;
      cancelBtnView.setOnClickListener(null);
      enableBtnView.setOnClickListener(null);
    }
  }
}
