package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalnorix.app.R;

/**
 * Binding for R.layout.activity_paywall. The two plan buttons are MaterialButtons because
 * their stroke colour and width mark the selected plan.
 */
public final class ActivityPaywallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnStartTrial;

  @NonNull
  public final MaterialButton btnSubscribePro;

  @NonNull
  public final MaterialButton btnSubscribeYearly;

  @NonNull
  public final TextView tvPaywallDesc;

  @NonNull
  public final TextView tvPaywallTitle;

  @NonNull
  public final TextView tvRenewalHint;

  private ActivityPaywallBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnClose,
      @NonNull MaterialButton btnStartTrial, @NonNull MaterialButton btnSubscribePro,
      @NonNull MaterialButton btnSubscribeYearly, @NonNull TextView tvPaywallDesc,
      @NonNull TextView tvPaywallTitle, @NonNull TextView tvRenewalHint) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnStartTrial = btnStartTrial;
    this.btnSubscribePro = btnSubscribePro;
    this.btnSubscribeYearly = btnSubscribeYearly;
    this.tvPaywallDesc = tvPaywallDesc;
    this.tvPaywallTitle = tvPaywallTitle;
    this.tvRenewalHint = tvRenewalHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind always receives the layout root itself, not parent.
    View root = inflater.inflate(R.layout.activity_paywall, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaywallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On the first null lookup, id still names that view, so the message reports it and no later
    // lookups run.
    missingId: {
      // Lookups stop at the first failure, so only one missing view is reported.
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnStartTrial;
      MaterialButton btnStartTrial = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTrial == null) {
        break missingId;
      }

      id = R.id.btnSubscribePro;
      MaterialButton btnSubscribePro = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribePro == null) {
        break missingId;
      }

      id = R.id.btnSubscribeYearly;
      MaterialButton btnSubscribeYearly = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribeYearly == null) {
        break missingId;
      }

      id = R.id.tvPaywallDesc;
      TextView tvPaywallDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvPaywallDesc == null) {
        break missingId;
      }

      id = R.id.tvPaywallTitle;
      TextView tvPaywallTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPaywallTitle == null) {
        break missingId;
      }

      id = R.id.tvRenewalHint;
      TextView tvRenewalHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRenewalHint == null) {
        break missingId;
      }

      // Created only once every lookup passed, so none of the fields can hold null.
      return new ActivityPaywallBinding((LinearLayout) rootView, btnClose, btnStartTrial,
          btnSubscribePro, btnSubscribeYearly, tvPaywallDesc, tvPaywallTitle, tvRenewalHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
