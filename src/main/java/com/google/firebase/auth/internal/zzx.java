/*
 * Rebuilds a zzv from a Parcel written in the SafeParcelable layout. Fields are read by numeric id
 * until the object's recorded end position, and any field that never appears stays null. The five
 * values are then passed to the zzv constructor in id order 1 to 5.
 */
package com.google.firebase.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.auth.PhoneMultiFactorInfo;

import java.util.ArrayList;

public final class zzx
    implements Parcelable.Creator<zzv> {
  @Override
  public final zzv createFromParcel(Parcel parcel) {
    // Reads the object header and returns the parcel position where this object's data ends, which
    // bounds the loop below.
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    ArrayList<PhoneMultiFactorInfo> createTypedList = null;
    zzw createParcelable = null;
    String createString = null;
    com.google.firebase.auth.zze createParcelable2 = null;
    zzp createParcelable3 = null;
    // Fields may arrive in any order; each header gives the field id and size, so the matching
    // reader consumes exactly that field.
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(readHeader)) {
        case 1:
          createTypedList = SafeParcelReader.createTypedList(parcel,
              readHeader, PhoneMultiFactorInfo.CREATOR);
          break;
        case 2:
          createParcelable = SafeParcelReader.createParcelable(parcel,
              readHeader, zzw.CREATOR);
          break;
        case 3:
          createString = SafeParcelReader.createString(parcel,
              readHeader);
          break;
        case 4:
          createParcelable2 = SafeParcelReader.createParcelable(
              parcel, readHeader, com.google.firebase.auth.zze.CREATOR);
          break;
        case 5:
          createParcelable3 = SafeParcelReader
              .createParcelable(parcel, readHeader, zzp.CREATOR);
          break;
        default:
          // Unknown ids are stepped over using their size, so a parcel with extra fields still
          // parses.
          SafeParcelReader.skipUnknownField(parcel, readHeader);
          break;
      }
    }
    // Throws if the read position does not land exactly on the recorded end, which catches
    // truncated or misaligned data.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    // Argument order must follow field ids 1 to 5; swapping the two parcelable arguments would
    // only be caught if their types differ.
    zzv creatorName = new zzv(createTypedList, createParcelable,
        createString, createParcelable2, createParcelable3);
    return creatorName;
  }

  @Override
  public final zzv[] newArray(int size) {
    // Required by Parcelable.Creator; the returned array holds only nulls.
    return new zzv[size];
  }
}
