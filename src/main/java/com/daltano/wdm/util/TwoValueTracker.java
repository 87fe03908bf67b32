/*
 * Keeps the two most recent values given to addValue and reports each change from the older value
 * to the newer one to a listener. The first value only fills a slot. From the second value on,
 * each add notifies when the two entries are different references.
 */
package com.daltano.wdm.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TwoValueTracker<V> implements Parcelable {
  
  public static interface ChangeListener<V> {
    void onChanged(V oldValue, V newValue);
  }
  
  private List<V> values = new ArrayList<>(2);
  
  private ChangeListener<V> listener;
  
  /**
   * Only the values are restored, so a tracker rebuilt from a parcel has a null listener and never
   * notifies.
   */
  private TwoValueTracker(Parcel parcel) {
    values = (List<V>) parcel.readValue(List.class.getClassLoader());
  }
  
  public TwoValueTracker(ChangeListener<V> listener) {
    this.listener = listener;
  }
  
  /**
   * Throws until two values have been added, since index 1 does not exist before then.
   */
  public V getLatest() {
    return values.get(1);
  }
  
  public void addValue(V value) {
    if (values.size() < 2) {
      
      values.add(value);
      
      if (values.size() == 2) {
        
        if (listener != null && values.get(0) != values.get(1)) {
          listener.onChanged(values.get(0), values.get(1));
        }
      }
    } else {
      // The old latest value moves to slot 0 before the new one overwrites slot 1; holding [A, B],
      // adding C gives [B, C] and reports B to C.
      values.set(0, values.get(1));
      values.set(1, value);
      
      if (listener != null && values.get(0) != values.get(1)) {
        listener.onChanged(values.get(0), values.get(1));
      }
    }
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(values);
  }
  
  public static final Creator<TwoValueTracker> CREATOR = new Creator<TwoValueTracker>() {
    @Override
    public TwoValueTracker createFromParcel(Parcel in) {
      return new TwoValueTracker(in);
    }
    
    @Override
    public TwoValueTracker[] newArray(int size) {
      return new TwoValueTracker[size];
    }
  };
}
