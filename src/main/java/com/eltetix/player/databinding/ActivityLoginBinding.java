/*
 * Holds typed references to the twenty-eight views with ids in the activity_login layout, rooted
 * at a ScrollView. inflate expands R.layout.activity_login, attaches it to a parent only on
 * request, and passes the root to bind. bind finds each id beneath the root in a fixed order and
 * throws at the first one it cannot find, naming it. Otherwise bind builds the instance through
 * the private constructor, so every public field is set and non-null. The class keeps no other
 * state, and a built instance only hands out the views it was given.
 */
package com.eltetix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetix.player.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Typed as ScrollView, so bind's cast requires the layout's outermost element to be a
   * ScrollView, and getRoot returns that narrower type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout barSaved;

  @NonNull
  public final LinearLayout boxM3u;

  @NonNull
  public final LinearLayout boxXtream;

  @NonNull
  public final TextView btnConnect;

  @NonNull
  public final TextView btnDownloads;

  @NonNull
  public final TextView btnEyePass;

  @NonNull
  public final TextView btnModeM3u;

  @NonNull
  public final TextView btnModeXtream;

  @NonNull
  public final TextView btnPickFile;

  @NonNull
  public final TextView btnQuran;

  /**
   * The five input fields are typed EditText. The views with these ids must be EditText or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final EditText etLabel;

  @NonNull
  public final EditText etM3u;

  @NonNull
  public final EditText etPass;

  @NonNull
  public final EditText etServer;

  @NonNull
  public final EditText etUser;

  @NonNull
  public final ImageView imgLogo;

  /**
   * The one ProgressBar in this layout. Its id pb is the same R.id value used by the pb view in
   * activity_main, since R.id constants are shared across layouts.
   */
  @NonNull
  public final ProgressBar pb;

  @NonNull
  public final TextView pillDua1;

  @NonNull
  public final TextView pillDua2;

  @NonNull
  public final LinearLayout rowFields1;

  @NonNull
  public final LinearLayout rowFields2;

  /**
   * Holds the views for the list. Nothing here sets its adapter or layout manager, so callers must
   * supply both before it shows anything.
   */
  @NonNull
  public final RecyclerView rvAccounts;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvSaved;

  @NonNull
  public final TextView tvSavedArrow;

  @NonNull
  public final TextView tvTag;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so the only ways to get an instance are inflate and bind. Both reach this only after
   * every view has been found.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull LinearLayout barSaved,
      @NonNull LinearLayout boxM3u, @NonNull LinearLayout boxXtream, @NonNull TextView btnConnect,
      @NonNull TextView btnDownloads, @NonNull TextView btnEyePass, @NonNull TextView btnModeM3u,
      @NonNull TextView btnModeXtream, @NonNull TextView btnPickFile, @NonNull TextView btnQuran,
      @NonNull EditText etLabel, @NonNull EditText etM3u, @NonNull EditText etPass,
      @NonNull EditText etServer, @NonNull EditText etUser, @NonNull ImageView imgLogo,
      @NonNull ProgressBar pb, @NonNull TextView pillDua1, @NonNull TextView pillDua2,
      @NonNull LinearLayout rowFields1, @NonNull LinearLayout rowFields2,
      @NonNull RecyclerView rvAccounts, @NonNull TextView tvError, @NonNull TextView tvSaved,
      @NonNull TextView tvSavedArrow, @NonNull TextView tvTag, @NonNull TextView tvTitle,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.barSaved = barSaved;
    this.boxM3u = boxM3u;
    this.boxXtream = boxXtream;
    this.btnConnect = btnConnect;
    this.btnDownloads = btnDownloads;
    this.btnEyePass = btnEyePass;
    this.btnModeM3u = btnModeM3u;
    this.btnModeXtream = btnModeXtream;
    this.btnPickFile = btnPickFile;
    this.btnQuran = btnQuran;
    this.etLabel = etLabel;
    this.etM3u = etM3u;
    this.etPass = etPass;
    this.etServer = etServer;
    this.etUser = etUser;
    this.imgLogo = imgLogo;
    this.pb = pb;
    this.pillDua1 = pillDua1;
    this.pillDua2 = pillDua2;
    this.rowFields1 = rowFields1;
    this.rowFields2 = rowFields2;
    this.rvAccounts = rvAccounts;
    this.tvError = tvError;
    this.tvSaved = tvSaved;
    this.tvSavedArrow = tvSavedArrow;
    this.tvTag = tvTag;
    this.tvTitle = tvTitle;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that bind received. Callers add this view to the screen, not any
    // of the fields.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no parent LayoutParams until it
    // is placed in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate from attaching, so it returns the layout root and not the parent. A
    // parent, when given, only lends its LayoutParams to the root.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true. With null, this call throws
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    // bind runs after the attach, so a lookup failure still throws with the view already in the
    // parent.
    return bind(root);
  }

  /**
   * Works on any root whose subtree holds these ids, including one inflated elsewhere. The lookups
   * go in the order of the fields, and the first id not found stops the search.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup so that a break leaves it holding the id of the view that was
      // not found.
      id = R.id.barSaved;
      LinearLayout barSaved = ViewBindings.findChildViewById(rootView, id);
      if (barSaved == null) {
        break missingId;
      }

      id = R.id.boxM3u;
      LinearLayout boxM3u = ViewBindings.findChildViewById(rootView, id);
      if (boxM3u == null) {
        break missingId;
      }

      id = R.id.boxXtream;
      LinearLayout boxXtream = ViewBindings.findChildViewById(rootView, id);
      if (boxXtream == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      TextView btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnDownloads;
      TextView btnDownloads = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloads == null) {
        break missingId;
      }

      id = R.id.btnEyePass;
      TextView btnEyePass = ViewBindings.findChildViewById(rootView, id);
      if (btnEyePass == null) {
        break missingId;
      }

      id = R.id.btnModeM3u;
      TextView btnModeM3u = ViewBindings.findChildViewById(rootView, id);
      if (btnModeM3u == null) {
        break missingId;
      }

      id = R.id.btnModeXtream;
      TextView btnModeXtream = ViewBindings.findChildViewById(rootView, id);
      if (btnModeXtream == null) {
        break missingId;
      }

      id = R.id.btnPickFile;
      TextView btnPickFile = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFile == null) {
        break missingId;
      }

      id = R.id.btnQuran;
      TextView btnQuran = ViewBindings.findChildViewById(rootView, id);
      if (btnQuran == null) {
        break missingId;
      }

      id = R.id.etLabel;
      // Same pattern as above: the lookup returns whatever view carries the id, and the typed
      // local variable forces the cast at this point.
      EditText etLabel = ViewBindings.findChildViewById(rootView, id);
      if (etLabel == null) {
        break missingId;
      }

      id = R.id.etM3u;
      EditText etM3u = ViewBindings.findChildViewById(rootView, id);
      if (etM3u == null) {
        break missingId;
      }

      id = R.id.etPass;
      EditText etPass = ViewBindings.findChildViewById(rootView, id);
      if (etPass == null) {
        break missingId;
      }

      id = R.id.etServer;
      EditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.etUser;
      EditText etUser = ViewBindings.findChildViewById(rootView, id);
      if (etUser == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.pb;
      // Sharing the name pb with activity_main does not matter here, because the search is limited
      // to this root's subtree.
      ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.pillDua1;
      TextView pillDua1 = ViewBindings.findChildViewById(rootView, id);
      if (pillDua1 == null) {
        break missingId;
      }

      id = R.id.pillDua2;
      TextView pillDua2 = ViewBindings.findChildViewById(rootView, id);
      if (pillDua2 == null) {
        break missingId;
      }

      id = R.id.rowFields1;
      LinearLayout rowFields1 = ViewBindings.findChildViewById(rootView, id);
      if (rowFields1 == null) {
        break missingId;
      }

      id = R.id.rowFields2;
      LinearLayout rowFields2 = ViewBindings.findChildViewById(rootView, id);
      if (rowFields2 == null) {
        break missingId;
      }

      id = R.id.rvAccounts;
      RecyclerView rvAccounts = ViewBindings.findChildViewById(rootView, id);
      if (rvAccounts == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvSaved;
      TextView tvSaved = ViewBindings.findChildViewById(rootView, id);
      if (tvSaved == null) {
        break missingId;
      }

      id = R.id.tvSavedArrow;
      TextView tvSavedArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvSavedArrow == null) {
        break missingId;
      }

      id = R.id.tvTag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only after all twenty-eight lookups succeed. The cast throws ClassCastException if
      // the root is not a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, barSaved, boxM3u, boxXtream,
          btnConnect, btnDownloads, btnEyePass, btnModeM3u, btnModeXtream, btnPickFile, btnQuran,
          etLabel, etM3u, etPass, etServer, etUser, imgLogo, pb, pillDua1, pillDua2, rowFields1,
          rowFields2, rvAccounts, tvError, tvSaved, tvSavedArrow, tvTag, tvTitle, tvVersion);
    }
    // Only a break reaches this line. getResourceName turns the int id into package:id/entry form.
    // If only etPass were absent, the message would end in id/etPass.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown to the caller of bind or inflate with no cleanup. Any view inflated before the
    // failure is simply dropped.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
