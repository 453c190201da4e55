package com.lanmetro.base.ui.widget.imageprocess;

/**
 * Stand-in for the maker's UI library class QBU_ImageLoadExtraSetting: extra options handed to the
 * image loader's decoder with a request.
 */
public class QBU_ImageLoadExtraSetting {
    /** Take the thumbnail from the MediaStore instead of decoding the file. */
    public boolean useMediaStoreThumbnail = false;
}
