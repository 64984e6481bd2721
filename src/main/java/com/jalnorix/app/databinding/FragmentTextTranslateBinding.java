/*
 * Holds typed references to the seventeen named views of the text-translation screen, whose root
 * is a FrameLayout: six image and material buttons, two cards, the input field, three linear
 * containers, a progress indicator, a custom service-icons view and three text views. Instances
 * come only from bind, which inflate also calls after building the tree. bind finds each view
 * under the root and either returns a fully populated binding or throws on the first ID it cannot
 * find. Every field is final and set once in the private constructor, so a binding keeps pointing
 * at the same view objects for its whole life.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.jalnorix.app.R;
import com.jalnorix.app.home.SelectedServiceIconsView;

public final class FragmentTextTranslateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageButton btnClear;

  @NonNull
  public final AppCompatImageButton btnExpand;

  @NonNull
  public final AppCompatImageButton btnGoBack;

  @NonNull
  public final AppCompatImageButton btnPaste;

  @NonNull
  public final AppCompatImageButton btnSwapLang;

  @NonNull
  public final MaterialButton btnTranslate;

  @NonNull
  public final MaterialCardView cardInput;

  @NonNull
  public final MaterialCardView cardTranslateService;

  /**
   * Typed as EditText, so callers can read and change the entered text through this field
   * directly.
   */
  @NonNull
  public final EditText etInput;

  @NonNull
  public final LinearLayout llCompare;

  @NonNull
  public final LinearLayout llHistory;

  @NonNull
  public final LinearProgressIndicator progressTranslate;

  /**
   * The lookup in bind assigns to this app-specific type, so the layout must declare
   * SelectedServiceIconsView or a subclass under this ID, or that assignment throws
   * ClassCastException.
   */
  @NonNull
  public final SelectedServiceIconsView serviceIcons;

  @NonNull
  public final LinearLayout translationResults;

  @NonNull
  public final TextView tvServiceName;

  @NonNull
  public final AppCompatTextView tvSourceLang;

  @NonNull
  public final AppCompatTextView tvTargetLang;

  /**
   * Private, so bind is the only caller; it passes views it has already checked for null, and the
   * constructor stores each one unchanged.
   */
  private FragmentTextTranslateBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageButton btnClear, @NonNull AppCompatImageButton btnExpand,
      @NonNull AppCompatImageButton btnGoBack, @NonNull AppCompatImageButton btnPaste,
      @NonNull AppCompatImageButton btnSwapLang, @NonNull MaterialButton btnTranslate,
      @NonNull MaterialCardView cardInput, @NonNull MaterialCardView cardTranslateService,
      @NonNull EditText etInput, @NonNull LinearLayout llCompare, @NonNull LinearLayout llHistory,
      @NonNull LinearProgressIndicator progressTranslate,
      @NonNull SelectedServiceIconsView serviceIcons,
      @NonNull LinearLayout translationResults, @NonNull TextView tvServiceName,
      @NonNull AppCompatTextView tvSourceLang, @NonNull AppCompatTextView tvTargetLang) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnExpand = btnExpand;
    this.btnGoBack = btnGoBack;
    this.btnPaste = btnPaste;
    this.btnSwapLang = btnSwapLang;
    this.btnTranslate = btnTranslate;
    this.cardInput = cardInput;
    this.cardTranslateService = cardTranslateService;
    this.etInput = etInput;
    this.llCompare = llCompare;
    this.llHistory = llHistory;
    this.progressTranslate = progressTranslate;
    this.serviceIcons = serviceIcons;
    this.translationResults = translationResults;
    this.tvServiceName = tvServiceName;
    this.tvSourceLang = tvSourceLang;
    this.tvTargetLang = tvTargetLang;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTextTranslateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent there is no container to supply layout params for the root, and nothing is
    // attached, so the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTextTranslateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout params for that parent;
    // addView below attaches it only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_text_translate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTextTranslateBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in alphabetical order of ID name and stop at the first null. When several views
    // are missing, only the earliest in that order is reported: with both btnPaste and etInput
    // absent, the message names btnPaste.
    missingId: {
      id = R.id.btnClear;
      AppCompatImageButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnExpand;
      AppCompatImageButton btnExpand = ViewBindings.findChildViewById(rootView, id);
      if (btnExpand == null) {
        break missingId;
      }

      id = R.id.btnGoBack;
      AppCompatImageButton btnGoBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGoBack == null) {
        break missingId;
      }

      id = R.id.btnPaste;
      AppCompatImageButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.btnSwapLang;
      AppCompatImageButton btnSwapLang = ViewBindings.findChildViewById(rootView, id);
      if (btnSwapLang == null) {
        break missingId;
      }

      id = R.id.btnTranslate;
      MaterialButton btnTranslate = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslate == null) {
        break missingId;
      }

      id = R.id.cardInput;
      MaterialCardView cardInput = ViewBindings.findChildViewById(rootView, id);
      if (cardInput == null) {
        break missingId;
      }

      id = R.id.cardTranslateService;
      MaterialCardView cardTranslateService = ViewBindings.findChildViewById(rootView, id);
      if (cardTranslateService == null) {
        break missingId;
      }

      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.llCompare;
      LinearLayout llCompare = ViewBindings.findChildViewById(rootView, id);
      if (llCompare == null) {
        break missingId;
      }

      id = R.id.llHistory;
      LinearLayout llHistory = ViewBindings.findChildViewById(rootView, id);
      if (llHistory == null) {
        break missingId;
      }

      id = R.id.progressTranslate;
      // A LinearProgressIndicator from the Material library, so the layout must declare that class
      // here for the typed assignment to hold.
      LinearProgressIndicator progressTranslate = ViewBindings.findChildViewById(rootView, id);
      if (progressTranslate == null) {
        break missingId;
      }

      id = R.id.serviceIcons;
      SelectedServiceIconsView serviceIcons = ViewBindings.findChildViewById(rootView, id);
      if (serviceIcons == null) {
        break missingId;
      }

      id = R.id.translationResults;
      LinearLayout translationResults = ViewBindings.findChildViewById(rootView, id);
      if (translationResults == null) {
        break missingId;
      }

      id = R.id.tvServiceName;
      TextView tvServiceName = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceName == null) {
        break missingId;
      }

      id = R.id.tvSourceLang;
      AppCompatTextView tvSourceLang = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceLang == null) {
        break missingId;
      }

      id = R.id.tvTargetLang;
      AppCompatTextView tvTargetLang = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetLang == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups returned non-null; the cast throws
      // ClassCastException if the layout's root is anything other than a FrameLayout.
      return new FragmentTextTranslateBinding((FrameLayout) rootView, btnClear, btnExpand,
          btnGoBack, btnPaste, btnSwapLang, btnTranslate, cardInput, cardTranslateService, etInput,
          llCompare, llHistory, progressTranslate, serviceIcons, translationResults, tvServiceName,
          tvSourceLang, tvTargetLang);
    }
    // id still holds the failed lookup's ID, which getResourceName turns into package:id/name
    // form; a missing tvTargetLang gives a message ending in ":id/tvTargetLang".
    String missingId = rootView.getResources().getResourceName(id);
    // This also propagates out of both inflate overloads, so a layout missing any of these IDs
    // cannot be bound at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
