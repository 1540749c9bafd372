package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelStream extends ParcelBase {

    public final Parcel parcel;

    public final SparseIntArray offsets = new SparseIntArray();

    public final String prefix;

    public int currentField = -1;

    public int nextField = -1;

    public final int endPosition;

    public final int startPosition;

    public int position;

    public ParcelStream(final Parcel parcel) {

        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayMap(),
                new ArrayMap(),
                new ArrayMap());
    }

    public ParcelStream(final Parcel parcel,
                        final int startPosition,
                        final int endPosition,
                        final String prefix,
                        final ArrayMap tags,
                        final ArrayMap keys,
                        final ArrayMap values) {

        super(tags, keys, values);

        this.parcel = parcel;

        this.startPosition = startPosition;

        this.endPosition = endPosition;

        this.position = startPosition;

        this.prefix = prefix;
    }

    @Override
    public final ParcelStream startSubStream() {

        final var parcel = this.parcel;

        final var position = parcel.dataPosition();

        // A stream that has not read any field yet keeps the parent's end.
        final var end = this.position == this.startPosition ? this.endPosition :
                this.position;

        return new ParcelStream(parcel, position, end, this.prefix + "  ",
                this.tags, this.keys, this.values);
    }

    @Override
    public final boolean hasField(final int field) {

        final var parcel = this.parcel;

        // Field headers are skipped forward until the field is found or a larger one is reached.
        while (this.position < this.endPosition) {

            final var next = this.nextField;

            if (next == field) {

                return true;

            } else if (String.valueOf(next).compareTo(String.valueOf(field)) > 0) {

                return false;
            }

            parcel.setDataPosition(this.position);

            this.position += parcel.readInt();

            this.nextField = parcel.readInt();

        }

        return this.nextField == field;
    }

    @Override
    public final void beginField(final int field) {

        final var previous = this.currentField;

        final var offsets = this.offsets;

        final var parcel = this.parcel;

        if (previous >= 0) {

            // Read the position to which the stream will seek.

            final var prevPos = offsets.get(previous);

            // Read the position from which the stream has seeked.

            final var nextPos = parcel.dataPosition();

            // Update the previous field size.

            parcel.setDataPosition(prevPos);

            parcel.writeInt(nextPos - prevPos);

            // Back to the value position

            parcel.setDataPosition(nextPos);

        }

        this.currentField = field;

        // Memorize the position from which the field will be expressed.

        offsets.put(field, parcel.dataPosition());

        // Open a new field and assign the field number.

        parcel.writeInt(0);

        parcel.writeInt(field);
    }
}
