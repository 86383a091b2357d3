/*
 * Value object holding ids, labels, a colour and a link. It is Parcelable so it can pass between
 * Android components: writeToParcel puts every field into one Bundle under string keys, the Parcel
 * constructor reads them back, and CREATOR connects the two.
 */
package com.eltedex.rtpi.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Pattern implements Parcelable {
    public int serviceId;
    public int id;
    public String name;
    public String direction;
    public int color;
    public String shortName;
    public String scheduleLink;

    public Pattern(int serviceId, int patternId, String name, String direction, int color, String shortName,
                   String scheduleLink) {
        this.serviceId = serviceId;
        this.id = patternId;
        this.name = name;
        this.direction = direction;
        // Forces full alpha so a plain RGB value can be used as a colour: 0x3366CC becomes
        // 0xFF3366CC. The Parcel constructor reads the already opaque value back unchanged.
        this.color = 0xFF << 24 | color;
        this.shortName = shortName;
        this.scheduleLink = scheduleLink;
    }

    public Pattern(Parcel p) {
        // The keys must match writeToParcel exactly; a key that doesn't match reads back as 0 for
        // ints and null for strings.
        Bundle b = p.readBundle();
        serviceId = b.getInt("service_id");
        id = b.getInt("id");
        name = b.getString("name");
        direction = b.getString("direction");
        color = b.getInt("color");
        shortName = b.getString("short_name");
        scheduleLink = b.getString("schedule_link");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Bundle b = new Bundle();
        b.putInt("service_id", serviceId);
        b.putInt("id", id);
        b.putString("name", name);
        b.putString("direction", direction);
        b.putInt("color", color);
        b.putString("short_name", shortName);
        b.putString("schedule_link", scheduleLink);
        parcel.writeBundle(b);
    }

    /**
     * Android needs this static CREATOR field to rebuild Pattern objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Pattern> CREATOR
            = new Parcelable.Creator<Pattern>() {
        @Override
        public Pattern createFromParcel(Parcel in) {
            return new Pattern(in);
        }

        @Override
        public Pattern[] newArray(int size) {
            return new Pattern[size];
        }
    };
}
