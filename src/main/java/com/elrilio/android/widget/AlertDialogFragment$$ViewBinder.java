/*
 * Links an AlertDialogFragment to its inflated layout. bind looks up alertBody and alertTitle by
 * id and stores them on the fragment, then routes clicks on okBtn to onCancelClick. The returned
 * unbinder clears both fields and detaches the click listener, and it can be used once.
 */
package com.elrilio.android.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elrilio.android.R;

public class AlertDialogFragment$$ViewBinder<T extends com.elrilio.android.widget.AlertDialogFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is made first so it can keep the button view that unbind later needs.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the field in the error raised when the id is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.alertBody, "field 'alertBody'");
    target.alertBody = finder.castView(view, R.id.alertBody, "field 'alertBody'");
    view = finder.findRequiredView(source, R.id.alertTitle, "field 'alertTitle'");
    target.alertTitle = finder.castView(view, R.id.alertTitle, "field 'alertTitle'");
    view = finder.findRequiredView(source, R.id.okBtn, "method 'onCancelClick'");
    unbinder.okBtnView = view;
    // The debouncing listener drops a second click that arrives before the first has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.elrilio.android.widget.AlertDialogFragment> implements Unbinder {
    private T target;

    View okBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws, because the target has already been set to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.alertBody = null;
      target.alertTitle = null;
      okBtnView.setOnClickListener(null);
    }
  }
}
