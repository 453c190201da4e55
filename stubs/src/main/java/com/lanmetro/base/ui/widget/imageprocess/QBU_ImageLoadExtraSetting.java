package com.lanmetro.base.ui.widget.imageprocess;

/**
 * Stand-in for the maker's UI library class QBU_ImageLoadExtraSetting: extra options handed to the
 * image loader's decoder with a request.
 */
public class QBU_ImageLoadExtraSetting {
    /** Take the thumbnail from the MediaStore instead of decoding the file. */
    public boolean useMediaStoreThumbnail = false;
    /** Kind of the file: 0 image, 1 video. */
    public int sourceType = 1;
    /** Size of the MediaStore thumbnail: 0 mini, otherwise micro. */
    public int thumbSize = 0;
}
