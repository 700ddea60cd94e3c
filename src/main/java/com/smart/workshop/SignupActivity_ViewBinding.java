/*
 * Connects SignupActivity's annotated fields and click handlers to its views. The constructor
 * looks up each required id in the source view, assigns it to the activity's field, and wires the
 * signup and login buttons to signup() and login() through debouncing click listeners. unbind
 * reverses this by nulling the fields and clearing both listeners, and it may run only once.
 */
package com.smart.workshop;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SignupActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind clears it and uses it as the guard against a second unbind.
   */
  private SignupActivity target;

  /**
   * Keeps the signup button so unbind can remove its click listener.
   */
  private View view7f08005b;

  private View view7f08005a;

  @UiThread
  public SignupActivity_ViewBinding(SignupActivity target) {
    // Binds against the activity window's decor view, which contains the whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignupActivity_ViewBinding(final SignupActivity target, View source) {
    this.target = target;

    // A missing id or a view of the wrong type raises an exception naming the field, so layout
    // mismatches fail at bind time.
    target._companyName = Utils.findRequiredViewAsType(source, R.id.input_companyname, "field '_companyName'", EditText.class);
    target._countrySelector = Utils.findRequiredViewAsType(source, R.id.spCountry, "field '_countrySelector'", Spinner.class);
    target._fullName = Utils.findRequiredViewAsType(source, R.id.input_fullname, "field '_fullName'", EditText.class);
    target._countryCode = Utils.findRequiredViewAsType(source, R.id.tv_countrycode, "field '_countryCode'", TextView.class);
    target._mobile = Utils.findRequiredViewAsType(source, R.id.input_mobile, "field '_mobile'", EditText.class);
    target._email = Utils.findRequiredViewAsType(source, R.id.input_email, "field '_email'", EditText.class);
    target._password = Utils.findRequiredViewAsType(source, R.id.input_password, "field '_password'", EditText.class);
    target._chkTerms = Utils.findRequiredViewAsType(source, R.id.chk_terms, "field '_chkTerms'", CheckBox.class);
    target._tvTerms = Utils.findRequiredViewAsType(source, R.id.tv_terms, "field '_tvTerms'", TextView.class);
    View view;
    // The signup button is looked up once and serves both the _SignupButton field and the click
    // binding to signup().
    view = Utils.findRequiredView(source, R.id.btn_signup, "field '_SignupButton' and method 'signup'");
    target._SignupButton = Utils.castView(view, R.id.btn_signup, "field '_SignupButton'", Button.class);
    view7f08005b = view;
    // The debouncing listener stops a rapid double tap from calling signup() twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signup();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_login, "field '_loginButton' and method 'login'");
    target._loginButton = Utils.castView(view, R.id.btn_login, "field '_loginButton'", Button.class);
    view7f08005a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignupActivity target = this.target;
    // A second call throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._companyName = null;
    target._countrySelector = null;
    target._fullName = null;
    target._countryCode = null;
    target._mobile = null;
    target._email = null;
    target._password = null;
    target._chkTerms = null;
    target._tvTerms = null;
    target._SignupButton = null;
    target._loginButton = null;

    // Clearing the listeners drops the references from the buttons back to the activity.
    view7f08005b.setOnClickListener(null);
    view7f08005b = null;
    view7f08005a.setOnClickListener(null);
    view7f08005a = null;
  }
}
