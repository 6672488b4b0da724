package org.torravia.handdraw;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** android.graphics.Path extended to be passed in an Intent.
 * So we can pass an Array of path to draw and the paths themselves.
 */
public class ParcelablePath extends Path implements android.os.Parcelable{

    public static class PathPoint{
        public final float pointX;
        public final float pointY;
        public final byte kind;
        public PathPoint(float pointX, float pointY, byte kind){
            this.pointX=pointX;
            this.pointY=pointY;
            this.kind=kind;
        }
    }
    /**
     * Every moveTo and lineTo is recorded here. Only these two calls survive parcelling.
     */
    private final ArrayList<PathPoint> points=new ArrayList<PathPoint>();

    /**
     * Each point is written as kind, x, y, and the Parcel constructor reads them in the same
     * order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(points.size());
        for(PathPoint p : points){
            out.writeByte(p.kind);
            out.writeFloat(p.pointX);
            out.writeFloat(p.pointY);
        }
    }

    public static final Parcelable.Creator CREATOR= new Parcelable.Creator() {
        public ParcelablePath createFromParcel(Parcel in) {
            return new ParcelablePath(in);
        }

        public ParcelablePath[] newArray(int size) {
            return new ParcelablePath[size];
        }
    };


    public int describeContents() {
        return 0;
    }

    /** Draw the points again on the path to recreate the object. */
    private void replayPoints(){
        for(PathPoint p: points){
            // Kind 1 is moveTo and kind 0 is lineTo, matching the overrides below. The calls go to
            // super so that replaying does not record the points a second time.
            if(p.kind==1){ //moveTo
                super.moveTo(p.pointX, p.pointY);
            }else if(p.kind==0){ //lineTo
                super.lineTo(p.pointX, p.pointY);
            }
        }
    }

    public ParcelablePath() {
        super();
    }
    public ParcelablePath(Parcel in) {
        this();
        int count= in.readInt();
        for(int i=0;i<count;i++){
            // All three fields are read before the kind is checked, so an unknown kind is dropped
            // without shifting the points after it.
            final byte kind=in.readByte();
            final float x=in.readFloat();
            final float y=in.readFloat();
            if(kind==0){
                points.add(new PathPoint(x,y,(byte)0));
            }else if(kind==1){
                points.add(new PathPoint(x,y,(byte)1));
            }
        }
        replayPoints();
    }

    /** Record the path, because we want the Parcelable extension
     * We replay what we have recorded. */
    @Override
    public void lineTo(float x, float y) {
        points.add(new PathPoint(x, y, (byte) 0));
        super.lineTo(x, y);
    }

    /** Record the path, because we want the Parcelable extension
     * We replay what we have recorded. */
    @Override
    public void moveTo(float x, float y) {
        points.add(new PathPoint(x, y, (byte) 1));
        super.moveTo(x, y);
    }

}
