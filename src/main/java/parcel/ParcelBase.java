package parcel;

import androidx.collection.ArrayMap;

/** A field-numbered stream over a Parcel; the maps are shared with every sub-stream. */
public abstract class ParcelBase {

    public final ArrayMap tags;

    public final ArrayMap keys;

    public final ArrayMap values;

    public ParcelBase(final ArrayMap tags, final ArrayMap keys, final ArrayMap values) {
        this.tags = tags;
        this.keys = keys;
        this.values = values;
    }

    public abstract ParcelBase startSubStream();

    public abstract boolean hasField(int field);

    public abstract void beginField(int field);
}
