/*
 * Rebuilds a zzw from a SafeParcelable-layout Parcel: two strings (ids 1 and 2) and a list of
 * PhoneMultiFactorInfo (id 3), read in whatever order they appear. Missing fields stay null, and
 * the values go to the zzw constructor in id order.
 */
package com.google.firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.auth.PhoneMultiFactorInfo;

import java.util.ArrayList;

public final class zzz
    implements Parcelable.Creator<zzw> {
  @Override
  public final zzw createFromParcel(Parcel parcel) {
    // Returns the end position of this object's data; the loop reads fields until it reaches that
    // point.
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    String createString = null;
    String createString2 = null;
    ArrayList<PhoneMultiFactorInfo> createTypedList = null;
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(readHeader)) {
        case 1:
          createString = SafeParcelReader
              .createString(parcel, readHeader);
          break;
        case 2:
          createString2 = SafeParcelReader.createString(parcel,
              readHeader);
          break;
        case 3:
          createTypedList = SafeParcelReader.createTypedList(parcel,
              readHeader, PhoneMultiFactorInfo.CREATOR);
          break;
        default:
          // Skips fields with other ids by their recorded size, keeping the position aligned for
          // the next header.
          SafeParcelReader.skipUnknownField(parcel, readHeader);
          break;
      }
    }
    // Throws if reading stopped anywhere other than the recorded end.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    zzw creator = new zzw(createString, createString2,
        createTypedList);
    return creator;
  }

  @Override
  public final zzw[] newArray(int size) {
    // Array of the requested size with null elements, as Parcelable.Creator requires.
    return new zzw[size];
  }
}
