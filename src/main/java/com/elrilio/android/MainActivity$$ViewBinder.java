/*
 * Binds the activity's view fields and the logout button's click to views found in the layout
 * source, and returns an unbinder that undoes both. bind looks up each required view by id, casts
 * it into the matching field on the target, and attaches a debounced click listener to the logout
 * button that calls target.logout(). The unbinder keeps that button so unbind can detach its
 * listener. It may be unbound only once: a second unbind throws IllegalStateException.
 */
package com.elrilio.android;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // The description string names the field in the error raised when no view with this id exists
    // in the source.
    target.m_WebView = finder.castView(finder.findRequiredView(source, R.id.webview, "field 'm_WebView'"), R.id.webview, "field 'm_WebView'");
    target.m_PinScreen = finder.castView(finder.findRequiredView(source, R.id.pin_screen, "field 'm_PinScreen'"), R.id.pin_screen, "field 'm_PinScreen'");
    target.m_ParentView = finder.castView(finder.findRequiredView(source, R.id.parentView, "field 'm_ParentView'"), R.id.parentView, "field 'm_ParentView'");
    View view;
    view = finder.findRequiredView(source, R.id.btn_logout, "method 'logout'");
    // The button is kept on the unbinder because the activity has no field for it, and unbind
    // needs it to clear the listener.
    unbinder.btnLogout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.logout();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends MainActivity> implements Unbinder {
    private T target;

    View btnLogout;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      T target = this.target;
      // A null target means unbind already ran, so a repeated call fails here instead of touching
      // released views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      this.target = null;
    }

    protected void unbind(T target) {
      target.m_WebView = null;
      target.m_PinScreen = null;
      target.m_ParentView = null;

      btnLogout.setOnClickListener(null);
    }
  }
}
