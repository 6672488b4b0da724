/*
 * Sends a Paint through a Parcel by writing only its color and then its stroke width, and the
 * Parcel constructor reads them back in that same order. Any other settings, such as style, cap or
 * anti-aliasing, are not carried, so the receiver must set them again.
 */
package org.torravia.handdraw;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

/** android.graphics.Paint extended to be passed in an Intent.
 */
public class ParcelablePaint extends Paint implements android.os.Parcelable{

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt( getColor() );
        out.writeFloat( getStrokeWidth() );
    }

    public static final Parcelable.Creator CREATOR= new Parcelable.Creator() {
        public ParcelablePaint createFromParcel(Parcel in) {
            return new ParcelablePaint(in);
        }

        public ParcelablePaint[] newArray(int size) {
            return new ParcelablePaint[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public ParcelablePaint(Parcel in) {
        setColor( in.readInt() );
        setStrokeWidth( in.readFloat() );
    }
    public ParcelablePaint( ){
    }

}
