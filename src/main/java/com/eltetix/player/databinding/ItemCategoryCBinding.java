/*
 * Binds one pill of the category rail: the category name, its item count and the favourite marker.
 * inflate builds the tree and hands its root to bind. bind checks each child in a fixed order and
 * constructs the binding only when all are found, so no public field is null. The root must be a
 * LinearLayout, because bind casts it.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;

public final class ItemCategoryCBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCat;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvFav;

  private ItemCategoryCBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCat,
      @NonNull TextView tvCount, @NonNull TextView tvFav) {
    this.rootView = rootView;
    this.tvCat = tvCat;
    this.tvCount = tvCount;
    this.tvFav = tvFav;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryCBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree, with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryCBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root itself. The
    // optional parent only shapes its layout params.
    View root = inflater.inflate(R.layout.item_category_c, parent, false);
    // If this flag is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryCBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Lookups follow field order, and the first absent view ends the search, so the message
    // names only that view.
    missingId: {
      id = R.id.tvCat;
      TextView tvCat = ViewBindings.findChildViewById(rootView, id);
      if (tvCat == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvFav;
      TextView tvFav = ViewBindings.findChildViewById(rootView, id);
      if (tvFav == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed. The root cast here fails with
      // ClassCastException if the layout root is not a LinearLayout.
      return new ItemCategoryCBinding((LinearLayout) rootView, tvCat, tvCount, tvFav);
    }
    // id still holds the lookup that failed, and getResourceName converts it to its full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
