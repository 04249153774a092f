/*
 * Binds one reciter row: the download and star texts, the initial shown as an avatar and the
 * reciter's name. inflate builds the tree and passes its root to bind, which requires every listed
 * child before the private constructor runs, so a returned binding never holds a null field. The
 * root must be a LinearLayout, because bind casts it.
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

public final class ItemReciterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDl;

  @NonNull
  public final TextView btnStar;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvReciter;

  private ItemReciterBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDl,
      @NonNull TextView btnStar, @NonNull TextView tvAvatar, @NonNull TextView tvReciter) {
    this.rootView = rootView;
    this.btnDl = btnDl;
    this.btnStar = btnStar;
    this.tvAvatar = tvAvatar;
    this.tvReciter = tvReciter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReciterBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree, with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReciterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root itself. The
    // optional parent only shapes its layout params.
    View root = inflater.inflate(R.layout.item_reciter, parent, false);
    // If this flag is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReciterBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Lookups follow field order, and the first absent view ends the search, so the message
    // names only that view.
    missingId: {
      id = R.id.btnDl;
      TextView btnDl = ViewBindings.findChildViewById(rootView, id);
      if (btnDl == null) {
        break missingId;
      }

      id = R.id.btnStar;
      TextView btnStar = ViewBindings.findChildViewById(rootView, id);
      if (btnStar == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvReciter;
      TextView tvReciter = ViewBindings.findChildViewById(rootView, id);
      if (tvReciter == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. The root cast here fails with
      // ClassCastException if the layout root is not a LinearLayout.
      return new ItemReciterBinding((LinearLayout) rootView, btnDl, btnStar, tvAvatar, tvReciter);
    }
    // id still holds the lookup that failed, and getResourceName converts it to its full name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
