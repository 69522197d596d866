/*
 * Maps the app's three dialog layouts to their generated binding classes for the data-binding
 * runtime. INTERNAL_LAYOUT_ID_LOOKUP turns a layout resource id into a small local number,
 * getDataBinder switches on that number and checks the root view's tag before building the
 * binding, and the inner lookup tables translate tags back to layout ids and BR ids back to names.
 * collectDependencies returns the base-adapters library's mapper as the one dependency this mapper
 * names.
 */
package com.melribex.bringota;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melribex.bringota.databinding.DialogDfuConfrimFragmentBindingImpl;
import com.melribex.bringota.databinding.DialogHigherVersionFragmentBindingImpl;
import com.melribex.bringota.databinding.DialogSameVersionFragmentBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_DIALOGDFUCONFRIMFRAGMENT = 1;

  private static final int LAYOUT_DIALOGHIGHERVERSIONFRAGMENT = 2;

  private static final int LAYOUT_DIALOGSAMEVERSIONFRAGMENT = 3;

  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, which the > 0
   * checks read as an unknown layout.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melribex.bringota.R.layout.dialog_dfu_confrim_fragment, LAYOUT_DIALOGDFUCONFRIMFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melribex.bringota.R.layout.dialog_higher_version_fragment, LAYOUT_DIALOGHIGHERVERSIONFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melribex.bringota.R.layout.dialog_same_version_fragment, LAYOUT_DIALOGSAMEVERSIONFRAGMENT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag must read "layout/<name>_0": a missing tag throws RuntimeException, a mismatched
      // one throws IllegalArgumentException, and an unknown layout id skips all of this and
      // returns null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DIALOGDFUCONFRIMFRAGMENT: {
          if ("layout/dialog_dfu_confrim_fragment_0".equals(tag)) {
            return new DialogDfuConfrimFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_dfu_confrim_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGHIGHERVERSIONFRAGMENT: {
          if ("layout/dialog_higher_version_fragment_0".equals(tag)) {
            return new DialogHigherVersionFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_higher_version_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSAMEVERSIONFRAGMENT: {
          if ("layout/dialog_same_version_fragment_0".equals(tag)) {
            return new DialogSameVersionFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_same_version_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty view array returns null; for known layouts the first view must carry a tag,
    // yet every path that does not throw ends in null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Reverses the tag check in getDataBinder: "layout/dialog_same_version_fragment_0" yields that
    // layout's id, while unknown or null tags give 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids 0 to 2 map to the names declared in BR; any other id gives null because SparseArray.get
    // returns null for absent keys.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Held in nested classes so each table is built only when first used, following Java class
   * initialization.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "bleModel");
      sKeys.put(2, "dataConst");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/dialog_dfu_confrim_fragment_0", com.melribex.bringota.R.layout.dialog_dfu_confrim_fragment);
      sKeys.put("layout/dialog_higher_version_fragment_0", com.melribex.bringota.R.layout.dialog_higher_version_fragment);
      sKeys.put("layout/dialog_same_version_fragment_0", com.melribex.bringota.R.layout.dialog_same_version_fragment);
    }
  }
}
