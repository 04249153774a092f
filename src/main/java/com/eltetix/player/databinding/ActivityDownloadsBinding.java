/*
 * Binds the downloads screen's layout: a back image, delete-all, download-all and select-all
 * controls, a bar, a search field, the app's NavBar, the downloads list, a segment row, and texts
 * for summary, empty state and selection count. inflate builds the tree and hands its root to
 * bind. bind checks each child in a fixed order and constructs the binding only when all are
 * found, so no public field is null. NavBar is looked up by ID and type just like the platform
 * views. The root must be a LinearLayout, because bind casts it.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;
import com.eltetix.player.ui.NavBar;

public final class ActivityDownloadsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnDelAll;

  @NonNull
  public final TextView btnDlAll;

  @NonNull
  public final TextView btnSelAll;

  @NonNull
  public final LinearLayout dlBar;

  @NonNull
  public final EditText etSearchDl;

  /**
   * This class only finds and stores the NavBar. It calls nothing on it, so any setup falls to
   * whoever holds the binding.
   */
  @NonNull
  public final NavBar navBar;

  @NonNull
  public final RecyclerView rvDownloads;

  @NonNull
  public final LinearLayout segRow;

  @NonNull
  public final TextView tvDuaAll;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSelCount;

  @NonNull
  public final TextView tvSummary;

  /**
   * Private, so a binding exists only after bind has confirmed that all thirteen children are
   * present.
   */
  private ActivityDownloadsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnDelAll, @NonNull TextView btnDlAll, @NonNull TextView btnSelAll,
      @NonNull LinearLayout dlBar, @NonNull EditText etSearchDl, @NonNull NavBar navBar,
      @NonNull RecyclerView rvDownloads, @NonNull LinearLayout segRow, @NonNull TextView tvDuaAll,
      @NonNull TextView tvEmpty, @NonNull TextView tvSelCount, @NonNull TextView tvSummary) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDelAll = btnDelAll;
    this.btnDlAll = btnDlAll;
    this.btnSelAll = btnSelAll;
    this.dlBar = dlBar;
    this.etSearchDl = etSearchDl;
    this.navBar = navBar;
    this.rvDownloads = rvDownloads;
    this.segRow = segRow;
    this.tvDuaAll = tvDuaAll;
    this.tvEmpty = tvEmpty;
    this.tvSelCount = tvSelCount;
    this.tvSummary = tvSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree, with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching and makes it return the layout root. The parent, if
    // any, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_downloads, parent, false);
    // When this flag is true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadsBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Lookups follow field order, and the first absent view ends the search. For example, if
    // etSearchDl is missing, id is left as R.id.etSearchDl, navBar and the views after it are
    // never searched, and the message names etSearchDl.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDelAll;
      TextView btnDelAll = ViewBindings.findChildViewById(rootView, id);
      if (btnDelAll == null) {
        break missingId;
      }

      id = R.id.btnDlAll;
      TextView btnDlAll = ViewBindings.findChildViewById(rootView, id);
      if (btnDlAll == null) {
        break missingId;
      }

      id = R.id.btnSelAll;
      TextView btnSelAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelAll == null) {
        break missingId;
      }

      id = R.id.dlBar;
      LinearLayout dlBar = ViewBindings.findChildViewById(rootView, id);
      if (dlBar == null) {
        break missingId;
      }

      id = R.id.etSearchDl;
      // The result is cast to EditText on assignment. A plain TextView or another class under this
      // ID throws ClassCastException instead of the missing-view message.
      EditText etSearchDl = ViewBindings.findChildViewById(rootView, id);
      if (etSearchDl == null) {
        break missingId;
      }

      id = R.id.navBar;
      // findChildViewById's result is cast to NavBar on assignment. A view with this ID of any
      // other class throws ClassCastException rather than being reported as missing.
      NavBar navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.rvDownloads;
      RecyclerView rvDownloads = ViewBindings.findChildViewById(rootView, id);
      if (rvDownloads == null) {
        break missingId;
      }

      id = R.id.segRow;
      LinearLayout segRow = ViewBindings.findChildViewById(rootView, id);
      if (segRow == null) {
        break missingId;
      }

      id = R.id.tvDuaAll;
      TextView tvDuaAll = ViewBindings.findChildViewById(rootView, id);
      if (tvDuaAll == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvSelCount;
      TextView tvSelCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelCount == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      // Runs only after all lookups succeed. A root that is not a LinearLayout fails with
      // ClassCastException here.
      return new ActivityDownloadsBinding((LinearLayout) rootView, btnBack, btnDelAll, btnDlAll,
          btnSelAll, dlBar, etSearchDl, navBar, rvDownloads, segRow, tvDuaAll, tvEmpty, tvSelCount,
          tvSummary);
    }
    // id still holds the failed lookup, and getResourceName turns it into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
