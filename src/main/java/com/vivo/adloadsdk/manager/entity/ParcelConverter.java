/*
 * Turns a value into the text of a database column and back: the value's Parcel bytes in Base64.
 * A null stays null.
 */
package com.vivo.adloadsdk.manager.entity;

import android.os.Parcel;
import android.util.Base64;

public class ParcelConverter<T> {

    public String serialize(T value) {
        if (value == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeValue(value);
            return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        } finally {
            parcel.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    public T deserialize(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return (T) parcel.readValue(ParcelConverter.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
