/*
 * Binds a tree whose top view is a ScrollView to fourteen typed fields: three MaterialButtons,
 * four TextDisplayRow rows, four TextViews, one TextInputRow, one AutoEditText and one ListView.
 * inflate builds the tree and passes it to bind, or callers call bind on a tree they already hold.
 * bind checks each child in turn and constructs the object only after all are found, so no widget
 * field is ever null. A missing child ends in an exception naming it.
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
import com.velnelor.winworksshared.custom_shared.TextDisplayRow;
import com.velnelor.winworksshared.custom_shared.TextInputRow;

public final class WorkOrderFragmentBinding {
  @NonNull
  public final MaterialButton woEstBtnAddSublet;

  @NonNull
  public final MaterialButton woEstBtnAddTask;

  @NonNull
  public final MaterialButton woEstBtnUpload;

  @NonNull
  public final TextView woEstCustName;

  @NonNull
  public final TextDisplayRow woEstLaborPrice;

  @NonNull
  public final TextInputRow woEstOdoInput;

  @NonNull
  public final TextDisplayRow woEstPartsPrice;

  @NonNull
  public final AutoEditText woEstRi;

  @NonNull
  public final TextView woEstRiLbl;

  @NonNull
  public final TextDisplayRow woEstSubletPrice;

  @NonNull
  public final TextDisplayRow woEstSubtotal;

  @NonNull
  public final ListView woEstTaskList;

  @NonNull
  public final TextView woEstVehDesc;

  @NonNull
  public final TextView woEstWoEstName;

  /**
   * Kept private and handed out through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Only bind calls this, passing children it has already checked, so this constructor only
   * assigns.
   */
  private WorkOrderFragmentBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton woEstBtnAddSublet, @NonNull MaterialButton woEstBtnAddTask,
      @NonNull MaterialButton woEstBtnUpload, @NonNull TextView woEstCustName,
      @NonNull TextDisplayRow woEstLaborPrice, @NonNull TextInputRow woEstOdoInput,
      @NonNull TextDisplayRow woEstPartsPrice, @NonNull AutoEditText woEstRi,
      @NonNull TextView woEstRiLbl, @NonNull TextDisplayRow woEstSubletPrice,
      @NonNull TextDisplayRow woEstSubtotal, @NonNull ListView woEstTaskList,
      @NonNull TextView woEstVehDesc, @NonNull TextView woEstWoEstName) {
    this.rootView = rootView;
    this.woEstBtnAddSublet = woEstBtnAddSublet;
    this.woEstBtnAddTask = woEstBtnAddTask;
    this.woEstBtnUpload = woEstBtnUpload;
    this.woEstCustName = woEstCustName;
    this.woEstLaborPrice = woEstLaborPrice;
    this.woEstOdoInput = woEstOdoInput;
    this.woEstPartsPrice = woEstPartsPrice;
    this.woEstRi = woEstRi;
    this.woEstRiLbl = woEstRiLbl;
    this.woEstSubletPrice = woEstSubletPrice;
    this.woEstSubtotal = woEstSubtotal;
    this.woEstTaskList = woEstTaskList;
    this.woEstVehDesc = woEstVehDesc;
    this.woEstWoEstName = woEstWoEstName;
  }

  @NonNull
  public ScrollView getRoot() {
    // Gives back the exact view bind received, cast to ScrollView.
    return rootView;
  }

  @NonNull
  public static WorkOrderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent with no attach, so the root comes back detached and has no layout params
    // taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WorkOrderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the call returns the root itself for bind; a given parent
    // still supplies the root's layout params.
    View root = inflater.inflate(2131493011, parent, false);
    // Manual attach: a true attachToParent with a null parent fails at addView, so callers must
    // pair true with a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WorkOrderFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Any break jumps past the return to the code below with id set to the child that failed; the
    // return inside runs only when all fourteen lookups succeed.
    missingId: {
      id = 2131296890;
      // Lookups run in field order, so when several children are missing, only the first one met
      // here is reported.
      MaterialButton woEstBtnAddSublet = (MaterialButton) r_2.q(id, rootView);
      if (woEstBtnAddSublet == null) {
        break missingId;
      }

      id = 2131296891;
      MaterialButton woEstBtnAddTask = (MaterialButton) r_2.q(id, rootView);
      if (woEstBtnAddTask == null) {
        break missingId;
      }

      id = 2131296892;
      MaterialButton woEstBtnUpload = (MaterialButton) r_2.q(id, rootView);
      if (woEstBtnUpload == null) {
        break missingId;
      }

      id = 2131296893;
      TextView woEstCustName = (TextView) r_2.q(id, rootView);
      if (woEstCustName == null) {
        break missingId;
      }

      id = 2131296894;
      TextDisplayRow woEstLaborPrice = (TextDisplayRow) r_2.q(id, rootView);
      if (woEstLaborPrice == null) {
        break missingId;
      }

      id = 2131296895;
      TextInputRow woEstOdoInput = (TextInputRow) r_2.q(id, rootView);
      if (woEstOdoInput == null) {
        break missingId;
      }

      id = 2131296896;
      TextDisplayRow woEstPartsPrice = (TextDisplayRow) r_2.q(id, rootView);
      if (woEstPartsPrice == null) {
        break missingId;
      }

      id = 2131296897;
      AutoEditText woEstRi = (AutoEditText) r_2.q(id, rootView);
      if (woEstRi == null) {
        break missingId;
      }

      id = 2131296898;
      TextView woEstRiLbl = (TextView) r_2.q(id, rootView);
      if (woEstRiLbl == null) {
        break missingId;
      }

      id = 2131296899;
      TextDisplayRow woEstSubletPrice = (TextDisplayRow) r_2.q(id, rootView);
      if (woEstSubletPrice == null) {
        break missingId;
      }

      id = 2131296900;
      TextDisplayRow woEstSubtotal = (TextDisplayRow) r_2.q(id, rootView);
      if (woEstSubtotal == null) {
        break missingId;
      }

      id = 2131296901;
      ListView woEstTaskList = (ListView) r_2.q(id, rootView);
      if (woEstTaskList == null) {
        break missingId;
      }

      id = 2131296902;
      TextView woEstVehDesc = (TextView) r_2.q(id, rootView);
      if (woEstVehDesc == null) {
        break missingId;
      }

      id = 2131296903;
      TextView woEstWoEstName = (TextView) r_2.q(id, rootView);
      if (woEstWoEstName == null) {
        break missingId;
      }

      // Runs only when every lookup succeeded; a top view that is not a ScrollView throws
      // ClassCastException at this cast.
      return new WorkOrderFragmentBinding((ScrollView) rootView, woEstBtnAddSublet,
          woEstBtnAddTask, woEstBtnUpload, woEstCustName, woEstLaborPrice, woEstOdoInput,
          woEstPartsPrice, woEstRi, woEstRiLbl, woEstSubletPrice, woEstSubtotal, woEstTaskList,
          woEstVehDesc, woEstWoEstName);
    }
    // After a break id holds, for example, 2131296894 when woEstLaborPrice is absent, and
    // getResourceName converts that value to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the missing child by throwing, never by returning null, so the non-null return
    // contract holds.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
