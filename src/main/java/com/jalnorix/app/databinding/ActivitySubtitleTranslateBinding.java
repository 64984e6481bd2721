/*
 * Holds the views of the subtitle translation screen's layout so callers can reach them through
 * final fields instead of repeated lookups. inflate builds the layout tree and hands its root to
 * bind. bind looks up each required child by ID and passes them all to the private constructor,
 * and getRoot then returns the LinearLayout at the top of that tree. Every field is set once and
 * never changes. Because bind either returns a full instance or throws, no field is ever left
 * null.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.jalnorix.app.R;

public final class ActivitySubtitleTranslateBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot. bind casts the given root to LinearLayout, so a
   * layout with another top type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnExport;

  @NonNull
  public final MaterialButton btnFetchUrl;

  @NonNull
  public final MaterialButton btnPickSubtitle;

  @NonNull
  public final Chip chipBilingual;

  @NonNull
  public final Chip chipTargetOnly;

  @NonNull
  public final TextInputEditText etSubtitleUrl;

  @NonNull
  public final ProgressBar progressSubtitle;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvPreview;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind, which has already checked that each argument was
   * found.
   */
  private ActivitySubtitleTranslateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnExport, @NonNull MaterialButton btnFetchUrl,
      @NonNull MaterialButton btnPickSubtitle, @NonNull Chip chipBilingual,
      @NonNull Chip chipTargetOnly, @NonNull TextInputEditText etSubtitleUrl,
      @NonNull ProgressBar progressSubtitle, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvPreview, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnExport = btnExport;
    this.btnFetchUrl = btnFetchUrl;
    this.btnPickSubtitle = btnPickSubtitle;
    this.chipBilingual = chipBilingual;
    this.chipTargetOnly = chipTargetOnly;
    this.etSubtitleUrl = etSubtitleUrl;
    this.progressSubtitle = progressSubtitle;
    this.toolbar = toolbar;
    this.tvPreview = tvPreview;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubtitleTranslateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached; the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubtitleTranslateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the layout's own root rather than the parent;
    // here the parent only supplies layout params. Attaching happens on the next line instead.
    // With attachToParent true, the parent must be non-null or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_subtitle_translate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubtitleTranslateBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    // Lookups run in a fixed order, and each assigns id before searching, so after a break id
    // names exactly the first absent view. For example, if both btnExport and tvStatus are
    // missing, the error names btnExport.
    missingId: {
      id = R.id.btnExport;
      MaterialButton btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btnFetchUrl;
      MaterialButton btnFetchUrl = ViewBindings.findChildViewById(rootView, id);
      if (btnFetchUrl == null) {
        break missingId;
      }

      id = R.id.btnPickSubtitle;
      MaterialButton btnPickSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (btnPickSubtitle == null) {
        break missingId;
      }

      id = R.id.chipBilingual;
      Chip chipBilingual = ViewBindings.findChildViewById(rootView, id);
      if (chipBilingual == null) {
        break missingId;
      }

      id = R.id.chipTargetOnly;
      Chip chipTargetOnly = ViewBindings.findChildViewById(rootView, id);
      if (chipTargetOnly == null) {
        break missingId;
      }

      id = R.id.etSubtitleUrl;
      TextInputEditText etSubtitleUrl = ViewBindings.findChildViewById(rootView, id);
      if (etSubtitleUrl == null) {
        break missingId;
      }

      id = R.id.progressSubtitle;
      ProgressBar progressSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (progressSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the cast assumes the layout's root is a
      // LinearLayout.
      return new ActivitySubtitleTranslateBinding((LinearLayout) rootView, btnExport, btnFetchUrl,
          btnPickSubtitle, chipBilingual, chipTargetOnly, etSubtitleUrl, progressSubtitle, toolbar,
          tvPreview, tvStatus);
    }
    // Turns the numeric ID into its resource name, in package:type/entry form, so the message
    // shows which view the layout lacks rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
