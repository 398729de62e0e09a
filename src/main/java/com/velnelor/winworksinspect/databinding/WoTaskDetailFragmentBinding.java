/*
 * Wraps one inflated view tree in an object whose public final fields give typed access to
 * fourteen child widgets, among them four MaterialButtons, three TextInputRow inputs and a
 * ListView. Callers either pass a LayoutInflater to inflate, which builds the tree and hands it to
 * bind, or call bind directly on a tree that already exists. bind gathers every child first and
 * runs the constructor only once all are present, so a built instance never holds a null widget
 * field. Otherwise it throws, naming the first absent child.
 */
package com.velnelor.winworksinspect.databinding;

import V0.r_2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.velnelor.winworksshared.custom_shared.AutoEditText;
import com.velnelor.winworksshared.custom_shared.TextInputRow;

public final class WoTaskDetailFragmentBinding {
  @NonNull
  public final MaterialButton woTaskDetailAddInvPartBtn;

  @NonNull
  public final MaterialButton woTaskDetailAddNonInvPartBtn;

  @NonNull
  public final MaterialButton woTaskDetailBtnImpStdTask;

  @NonNull
  public final MaterialButton woTaskDetailBtnImpWoestTask;

  @NonNull
  public final TextInputRow woTaskDetailDesc;

  @NonNull
  public final AutoEditText woTaskDetailDetailedDesc;

  @NonNull
  public final TextView woTaskDetailDetailedDescLbl;

  @NonNull
  public final TextView woTaskDetailHeader;

  @NonNull
  public final TextInputRow woTaskDetailHrsInput;

  @NonNull
  public final TextView woTaskDetailLaborLbl;

  @NonNull
  public final ListView woTaskDetailParts;

  @NonNull
  public final TextView woTaskDetailPartsDirLbl;

  @NonNull
  public final TextView woTaskDetailPartsLbl;

  @NonNull
  public final TextInputRow woTaskDetailRateInput;

  /**
   * The ScrollView this binding was built from, reachable only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Private, so bind is the only path that creates an instance; each child arrives already checked
   * non-null, and the constructor only stores references.
   */
  private WoTaskDetailFragmentBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton woTaskDetailAddInvPartBtn,
      @NonNull MaterialButton woTaskDetailAddNonInvPartBtn,
      @NonNull MaterialButton woTaskDetailBtnImpStdTask,
      @NonNull MaterialButton woTaskDetailBtnImpWoestTask,
      @NonNull TextInputRow woTaskDetailDesc, @NonNull AutoEditText woTaskDetailDetailedDesc,
      @NonNull TextView woTaskDetailDetailedDescLbl, @NonNull TextView woTaskDetailHeader,
      @NonNull TextInputRow woTaskDetailHrsInput, @NonNull TextView woTaskDetailLaborLbl,
      @NonNull ListView woTaskDetailParts, @NonNull TextView woTaskDetailPartsDirLbl,
      @NonNull TextView woTaskDetailPartsLbl, @NonNull TextInputRow woTaskDetailRateInput) {
    this.rootView = rootView;
    this.woTaskDetailAddInvPartBtn = woTaskDetailAddInvPartBtn;
    this.woTaskDetailAddNonInvPartBtn = woTaskDetailAddNonInvPartBtn;
    this.woTaskDetailBtnImpStdTask = woTaskDetailBtnImpStdTask;
    this.woTaskDetailBtnImpWoestTask = woTaskDetailBtnImpWoestTask;
    this.woTaskDetailDesc = woTaskDetailDesc;
    this.woTaskDetailDetailedDesc = woTaskDetailDetailedDesc;
    this.woTaskDetailDetailedDescLbl = woTaskDetailDetailedDescLbl;
    this.woTaskDetailHeader = woTaskDetailHeader;
    this.woTaskDetailHrsInput = woTaskDetailHrsInput;
    this.woTaskDetailLaborLbl = woTaskDetailLaborLbl;
    this.woTaskDetailParts = woTaskDetailParts;
    this.woTaskDetailPartsDirLbl = woTaskDetailPartsDirLbl;
    this.woTaskDetailPartsLbl = woTaskDetailPartsLbl;
    this.woTaskDetailRateInput = woTaskDetailRateInput;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WoTaskDetailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the returned root is detached and gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WoTaskDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes attachToRoot as false even when a parent is given: the parent still lets the inflater
    // build layout params for the root, and the call returns the root itself rather than the
    // parent, which bind needs.
    View root = inflater.inflate(2131493010, parent, false);
    // When attachToParent is true the root is added here by hand, so parent must then be non-null
    // because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WoTaskDetailFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Labeled block: each failed lookup breaks out to the throw below, leaving in id the value for
    // the absent child; only when all fourteen checks pass does the return inside the block run.
    missingId: {
      id = 2131296921;
      // Each result is cast to its field's widget type, so a child of another type throws
      // ClassCastException here before the null check is reached.
      MaterialButton woTaskDetailAddInvPartBtn = (MaterialButton) r_2.q(id, rootView);
      if (woTaskDetailAddInvPartBtn == null) {
        break missingId;
      }

      id = 2131296922;
      MaterialButton woTaskDetailAddNonInvPartBtn = (MaterialButton) r_2.q(id, rootView);
      if (woTaskDetailAddNonInvPartBtn == null) {
        break missingId;
      }

      id = 2131296923;
      MaterialButton woTaskDetailBtnImpStdTask = (MaterialButton) r_2.q(id, rootView);
      if (woTaskDetailBtnImpStdTask == null) {
        break missingId;
      }

      id = 2131296924;
      MaterialButton woTaskDetailBtnImpWoestTask = (MaterialButton) r_2.q(id, rootView);
      if (woTaskDetailBtnImpWoestTask == null) {
        break missingId;
      }

      id = 2131296925;
      TextInputRow woTaskDetailDesc = (TextInputRow) r_2.q(id, rootView);
      if (woTaskDetailDesc == null) {
        break missingId;
      }

      id = 2131296926;
      AutoEditText woTaskDetailDetailedDesc = (AutoEditText) r_2.q(id, rootView);
      if (woTaskDetailDetailedDesc == null) {
        break missingId;
      }

      id = 2131296927;
      TextView woTaskDetailDetailedDescLbl = (TextView) r_2.q(id, rootView);
      if (woTaskDetailDetailedDescLbl == null) {
        break missingId;
      }

      id = 2131296928;
      TextView woTaskDetailHeader = (TextView) r_2.q(id, rootView);
      if (woTaskDetailHeader == null) {
        break missingId;
      }

      id = 2131296929;
      TextInputRow woTaskDetailHrsInput = (TextInputRow) r_2.q(id, rootView);
      if (woTaskDetailHrsInput == null) {
        break missingId;
      }

      id = 2131296930;
      TextView woTaskDetailLaborLbl = (TextView) r_2.q(id, rootView);
      if (woTaskDetailLaborLbl == null) {
        break missingId;
      }

      id = 2131296931;
      ListView woTaskDetailParts = (ListView) r_2.q(id, rootView);
      if (woTaskDetailParts == null) {
        break missingId;
      }

      id = 2131296932;
      TextView woTaskDetailPartsDirLbl = (TextView) r_2.q(id, rootView);
      if (woTaskDetailPartsDirLbl == null) {
        break missingId;
      }

      id = 2131296933;
      TextView woTaskDetailPartsLbl = (TextView) r_2.q(id, rootView);
      if (woTaskDetailPartsLbl == null) {
        break missingId;
      }

      id = 2131296934;
      TextInputRow woTaskDetailRateInput = (TextInputRow) r_2.q(id, rootView);
      if (woTaskDetailRateInput == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast assumes the tree's top view is a
      // ScrollView and throws ClassCastException otherwise.
      return new WoTaskDetailFragmentBinding((ScrollView) rootView, woTaskDetailAddInvPartBtn,
          woTaskDetailAddNonInvPartBtn, woTaskDetailBtnImpStdTask, woTaskDetailBtnImpWoestTask,
          woTaskDetailDesc, woTaskDetailDetailedDesc, woTaskDetailDetailedDescLbl,
          woTaskDetailHeader, woTaskDetailHrsInput, woTaskDetailLaborLbl, woTaskDetailParts,
          woTaskDetailPartsDirLbl, woTaskDetailPartsLbl, woTaskDetailRateInput);
    }
    // Runs only after a break, and id still holds the value set just before the failed lookup, so
    // a missing header reports the name for 2131296928 rather than any later child;
    // getResourceName turns it into package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null lets callers rely on bind's non-null result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
