/*
 * Binds an ordered list of formatted rows into a fixed column of seven icon/text view pairs looked
 * up once under a root view. The constructor builds both arrays in the same slot order; bind then
 * fills each slot from the row at the same index and hides the slots left over.
 */
package com.zendavel.qvr.face.live;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zendavel.qvr.R;

import java.util.List;

/**
 * A seven-slot detail column of icon/text pairs (tvRow2..tvRow8 with
 * imRow2Icon..imRow8Icon), bound from {@link FaceRowFormat.Row}s in order.
 */
public final class FaceInfoColumn {

    /**
     * Matches the length of both view arrays, although bind loops over the text array itself.
     */
    public static final int SLOT_COUNT = 7;

    private final TextView[] mTexts;
    private final ImageView[] mIcons;

    public FaceInfoColumn(@NonNull View root) {
        // mTexts[i] and mIcons[i] always name the same slot, which is what lets bind drive both
        // with one index.
        mTexts = new TextView[]{
                root.findViewById(R.id.tvRow2), root.findViewById(R.id.tvRow3),
                root.findViewById(R.id.tvRow4), root.findViewById(R.id.tvRow5),
                root.findViewById(R.id.tvRow6), root.findViewById(R.id.tvRow7),
                root.findViewById(R.id.tvRow8),
        };
        mIcons = new ImageView[]{
                root.findViewById(R.id.imRow2Icon), root.findViewById(R.id.imRow3Icon),
                root.findViewById(R.id.imRow4Icon), root.findViewById(R.id.imRow5Icon),
                root.findViewById(R.id.imRow6Icon), root.findViewById(R.id.imRow7Icon),
                root.findViewById(R.id.imRow8Icon),
        };
    }

    /** A slot with no row hides its whole pair. */
    public void bind(@NonNull List<FaceRowFormat.Row> rows) {
        // Loops over the slots, not the rows, so rows past the seventh are dropped and an empty
        // list hides every slot. With three rows, slots 0 to 2 are shown and 3 to 6 go GONE, which
        // also clears rows left from a longer earlier bind.
        for (int i = 0; i < mTexts.length; i++) {
            if (i < rows.size()) {
                FaceRowFormat.Row row = rows.get(i);
                mIcons[i].setImageResource(FaceRowFormat.iconFor(row.field));
                mIcons[i].setVisibility(View.VISIBLE);
                mTexts[i].setText(row.text);
                mTexts[i].setVisibility(View.VISIBLE);
            } else {
                mIcons[i].setVisibility(View.GONE);
                mTexts[i].setVisibility(View.GONE);
            }
        }
    }
}
