/*
 * Binds the continue screen's layout: a back image, a section column, an item list, three tile
 * texts and a title. inflate builds the tree and passes its root to bind, which requires every
 * listed child before the private constructor runs, so a returned binding never holds a null
 * field. The root view must be a LinearLayout, since bind casts it when building the instance.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;

public final class ActivityContinueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final LinearLayout colSections;

  @NonNull
  public final RecyclerView rvItems;

  @NonNull
  public final TextView tileAll;

  @NonNull
  public final TextView tileMovies;

  @NonNull
  public final TextView tileSeries;

  @NonNull
  public final TextView tvTitle;

  private ActivityContinueBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull LinearLayout colSections, @NonNull RecyclerView rvItems,
      @NonNull TextView tileAll, @NonNull TextView tileMovies, @NonNull TextView tileSeries,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.colSections = colSections;
    this.rvItems = rvItems;
    this.tileAll = tileAll;
    this.tileMovies = tileMovies;
    this.tileSeries = tileSeries;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContinueBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree, with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContinueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root itself. The
    // optional parent only shapes its layout params.
    View root = inflater.inflate(R.layout.activity_continue, parent, false);
    // If this flag is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContinueBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Checks run in field order, so when several views are absent only the first in this sequence
    // is reported. For example, if both tileAll and tvTitle are missing, the message names
    // tileAll.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.colSections;
      LinearLayout colSections = ViewBindings.findChildViewById(rootView, id);
      if (colSections == null) {
        break missingId;
      }

      id = R.id.rvItems;
      // findChildViewById's result is cast to the requested type on assignment. A view with this
      // ID that is not a RecyclerView throws ClassCastException instead of reaching the
      // missing-view message.
      RecyclerView rvItems = ViewBindings.findChildViewById(rootView, id);
      if (rvItems == null) {
        break missingId;
      }

      id = R.id.tileAll;
      TextView tileAll = ViewBindings.findChildViewById(rootView, id);
      if (tileAll == null) {
        break missingId;
      }

      id = R.id.tileMovies;
      TextView tileMovies = ViewBindings.findChildViewById(rootView, id);
      if (tileMovies == null) {
        break missingId;
      }

      id = R.id.tileSeries;
      TextView tileSeries = ViewBindings.findChildViewById(rootView, id);
      if (tileSeries == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed. The root cast here fails with
      // ClassCastException if the layout root is not a LinearLayout.
      return new ActivityContinueBinding((LinearLayout) rootView, btnBack, colSections, rvItems,
          tileAll, tileMovies, tileSeries, tvTitle);
    }
    // id still holds the lookup that failed, and getResourceName converts it to its full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
