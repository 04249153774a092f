/*
 * Holds typed references to the twelve views with ids in the activity_main layout, including a
 * Material BottomNavigationView and three RecyclerViews. inflate expands R.layout.activity_main
 * and passes its root to bind. bind finds each id beneath that root in a fixed order and throws at
 * the first one it cannot find. Otherwise bind stores all of them through the private constructor,
 * so no field of an instance is null.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.eltetix.player.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Comes from the Material components library. The view with this id must be a
   * BottomNavigationView or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final ImageView btnAccount;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final LinearLayout llContinue;

  @NonNull
  public final LinearLayout llEmpty;

  /**
   * Same id name as the ProgressBar in activity_login, so R.id.pb has the same value in both. Each
   * binding searches only its own root.
   */
  @NonNull
  public final ProgressBar pb;

  @NonNull
  public final RecyclerView rvCats;

  @NonNull
  public final RecyclerView rvContinue;

  @NonNull
  public final RecyclerView rvGrid;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvTitle;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull ImageView btnAccount,
      @NonNull TextView btnRetry, @NonNull ImageView btnSearch, @NonNull LinearLayout llContinue,
      @NonNull LinearLayout llEmpty, @NonNull ProgressBar pb, @NonNull RecyclerView rvCats,
      @NonNull RecyclerView rvContinue, @NonNull RecyclerView rvGrid, @NonNull TextView tvEmpty,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnAccount = btnAccount;
    this.btnRetry = btnRetry;
    this.btnSearch = btnSearch;
    this.llContinue = llContinue;
    this.llEmpty = llEmpty;
    this.pb = pb;
    this.rvCats = rvCats;
    this.rvContinue = rvContinue;
    this.rvGrid = rvGrid;
    this.tvEmpty = tvEmpty;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the root's layout_ attributes take effect only
    // once a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so that inflate returns the layout root. A parent,
    // if given, only supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout, and its subtree must hold all twelve ids, whoever inflated
   * it.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is assigned before every lookup, so after a break it identifies the view that was not
      // found.
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnAccount;
      ImageView btnAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAccount == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.llContinue;
      LinearLayout llContinue = ViewBindings.findChildViewById(rootView, id);
      if (llContinue == null) {
        break missingId;
      }

      id = R.id.llEmpty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.pb;
      ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.rvCats;
      RecyclerView rvCats = ViewBindings.findChildViewById(rootView, id);
      if (rvCats == null) {
        break missingId;
      }

      id = R.id.rvContinue;
      RecyclerView rvContinue = ViewBindings.findChildViewById(rootView, id);
      if (rvContinue == null) {
        break missingId;
      }

      id = R.id.rvGrid;
      RecyclerView rvGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvGrid == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeds. The cast throws ClassCastException if the root is
      // not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, btnAccount, btnRetry,
          btnSearch, llContinue, llEmpty, pb, rvCats, rvContinue, rvGrid, tvEmpty, tvTitle);
    }
    // Reached only through a break. If both rvCats and tvTitle were absent, the message would end
    // in id/rvCats, the earlier one in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
