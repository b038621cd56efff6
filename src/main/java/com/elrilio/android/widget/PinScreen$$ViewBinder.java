/*
 * Connects a PinScreen to its inflated layout. bind finds six required views, casts each one to
 * the type of its PinScreen field and assigns it. It also attaches debounced click listeners so
 * the logout button calls logout and the repeat-pin button calls repeatPin. The returned unbinder
 * keeps those two button views so unbind can detach their listeners and then null every bound
 * field. unbind works once, and a second call throws.
 */
package com.elrilio.android.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elrilio.android.R;

public class PinScreen$$ViewBinder<T extends PinScreen> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.choose_pin_widget, "field 'm_ChoosePinWidget'");
    // castView fails with the given description if the found view is not assignable to the field's
    // type.
    target.m_ChoosePinWidget = finder.castView(view, R.id.choose_pin_widget, "field 'm_ChoosePinWidget'");
    view = finder.findRequiredView(source, R.id.screen_title_pin, "field 'm_TitlePinTextView'");
    target.m_TitlePinTextView = finder.castView(view, R.id.screen_title_pin, "field 'm_TitlePinTextView'");
    // This view serves both a field and a click method, so it is cast for the field and also kept
    // raw in the unbinder for later listener removal.
    view = finder.findRequiredView(source, R.id.logoutBtn, "field 'm_LogoutBtn' and method 'logout'");
    target.m_LogoutBtn = finder.castView(view, R.id.logoutBtn, "field 'm_LogoutBtn'");
    unbinder.logoutBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.logout();
      }
    });
    view = finder.findRequiredView(source, R.id.repeatPinBtn, "field 'm_StartOverBtn' and method 'repeatPin'");
    target.m_StartOverBtn = finder.castView(view, R.id.repeatPinBtn, "field 'm_StartOverBtn'");
    unbinder.repeatPinBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.repeatPin();
      }
    });
    view = finder.findRequiredView(source, R.id.user_email, "field 'm_UserEmail'");
    target.m_UserEmail = finder.castView(view, R.id.user_email, "field 'm_UserEmail'");
    view = finder.findRequiredView(source, R.id.fingerprint_icon, "field 'm_FingerprintIcon'");
    target.m_FingerprintIcon = finder.castView(view, R.id.fingerprint_icon, "field 'm_FingerprintIcon'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends PinScreen> implements Unbinder {
    private T target;

    View logoutBtnView;
    View repeatPinBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target means this unbinder has already run.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.m_ChoosePinWidget = null;
      target.m_TitlePinTextView = null;
      // Listeners are cleared through the views saved in the unbinder, while the matching fields
      // on the target are nulled beside them.
      logoutBtnView.setOnClickListener(null);
      target.m_LogoutBtn = null;
      repeatPinBtnView.setOnClickListener(null);
      target.m_StartOverBtn = null;
      target.m_UserEmail = null;
      target.m_FingerprintIcon = null;
    }
  }
}
