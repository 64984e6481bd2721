/*
 * Connects the EPUB-translation layout to code: inflate creates R.layout.activity_epub_translate
 * and hands its root to bind, which finds six required children by id and stores them in public
 * final fields. A returned instance always has all six set; a missing view aborts binding with an
 * exception naming its id. The root is a LinearLayout, kept privately and exposed through getRoot.
 */
package com.jalnorix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.jalnorix.app.R;

public final class ActivityEpubTranslateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnExportEpub;

  @NonNull
  public final MaterialButton btnPickEpub;

  @NonNull
  public final LinearProgressIndicator progressEpub;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Plain TextView fields; bind assigns the lookup result to this type, so the layout's view must
   * be a TextView or subclass.
   */
  @NonNull
  public final TextView tvChapterInfo;

  @NonNull
  public final TextView tvStatus;

  private ActivityEpubTranslateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnExportEpub, @NonNull MaterialButton btnPickEpub,
      @NonNull LinearProgressIndicator progressEpub, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvChapterInfo, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnExportEpub = btnExportEpub;
    this.btnPickEpub = btnPickEpub;
    this.progressEpub = progressEpub;
    this.toolbar = toolbar;
    this.tvChapterInfo = tvChapterInfo;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpubTranslateBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpubTranslateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate with attachToRoot false returns the new layout root, not the parent, which is what
    // bind expects.
    View root = inflater.inflate(R.layout.activity_epub_translate, parent, false);
    // Requires a non-null parent when true, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpubTranslateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every check follows the same pattern: set id, look the view up, break on null. The first
    // null ends the block, so later views are not searched and id keeps the failing value for the
    // message below.
    missingId: {
      id = R.id.btnExportEpub;
      MaterialButton btnExportEpub = ViewBindings.findChildViewById(rootView, id);
      if (btnExportEpub == null) {
        break missingId;
      }

      id = R.id.btnPickEpub;
      MaterialButton btnPickEpub = ViewBindings.findChildViewById(rootView, id);
      if (btnPickEpub == null) {
        break missingId;
      }

      id = R.id.progressEpub;
      LinearProgressIndicator progressEpub = ViewBindings.findChildViewById(rootView, id);
      if (progressEpub == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvChapterInfo;
      TextView tvChapterInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvChapterInfo == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; another root class causes a ClassCastException.
      return new ActivityEpubTranslateBinding((LinearLayout) rootView, btnExportEpub, btnPickEpub,
          progressEpub, toolbar, tvChapterInfo, tvStatus);
    }
    // With btnExportEpub and btnPickEpub present but progressEpub absent, id holds
    // R.id.progressEpub and the resource name in the message ends with id/progressEpub.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
