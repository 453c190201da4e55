/*
 * Pairs a codec type with a flag for hardware decoding, building the type either directly from the
 * enum or from a codec tag string matched case-insensitively. getDisplayName turns the type back
 * into a readable label, and tags that match nothing become UNKNOWN.
 */
package com.zendavel.qvr.decoder;

public class Codec {
    public enum Type {
        MJPEG,
        MPEG4,
        H264,
        H264PLUS,
        H265,
        H265PLUS,
        AV1,
        MXPG,
        VIVOTEK,
        UNKNOWN
    }

    /**
     * Field initialisers run before any constructor body, so the enum-only constructor leaves the
     * flag false.
     */
    private boolean mIsHWDecoder = false;
    private Codec.Type mCodec = Type.UNKNOWN;

    public Codec(Codec.Type codec) {
        mCodec = codec;
    }

    public Codec(Codec.Type codec, boolean isHWDecoder) {
        mCodec = codec;
        mIsHWDecoder = isHWDecoder;
    }

    /**
     * Tags are compared with equalsIgnoreCase, so case does not matter; most types accept a pair
     * of tags, MXPG and VIVOTEK accept one each, and any other string gives UNKNOWN. A null
     * codecName throws NullPointerException on the first comparison.
     */
    public Codec(String codecName) {
        if (codecName.equalsIgnoreCase("qIVG")|| codecName.equalsIgnoreCase("wIVG")) {
            mCodec = (Codec.Type.MJPEG);
        } else if (codecName.equalsIgnoreCase("qMP4")|| codecName.equalsIgnoreCase("wMP4")) {
            mCodec = (Codec.Type.MPEG4);
        } else if (codecName.equalsIgnoreCase("q264")|| codecName.equalsIgnoreCase("w264")) {
            mCodec = (Codec.Type.H264);
        } else if (codecName.equalsIgnoreCase("264+")|| codecName.equalsIgnoreCase("w64+")) {
            mCodec = (Codec.Type.H264PLUS);
        } else if (codecName.equalsIgnoreCase("q265")|| codecName.equalsIgnoreCase("w265")) {
            mCodec = (Codec.Type.H265);
        } else if (codecName.equalsIgnoreCase("265+")|| codecName.equalsIgnoreCase("w65+")) {
            mCodec = (Codec.Type.H265PLUS);
        } else if (codecName.equalsIgnoreCase("qAV1")|| codecName.equalsIgnoreCase("wAV1")) {
            mCodec = (Codec.Type.AV1);
        } else if (codecName.equalsIgnoreCase("qxPG")) {
            mCodec = (Codec.Type.MXPG);
        } else if (codecName.equalsIgnoreCase("qv6k")) {
            mCodec = (Codec.Type.VIVOTEK);
        } else {
            mCodec = (Codec.Type.UNKNOWN);
        }
        mIsHWDecoder = false;
    }

    /**
     * Uses the same tag table as the one-argument string constructor, so a new tag must be added
     * to both; only the hardware flag differs.
     */
    public Codec(String codecName, boolean isHWDecoder) {
        if (codecName.equalsIgnoreCase("qIVG")|| codecName.equalsIgnoreCase("wIVG")) {
            mCodec = (Codec.Type.MJPEG);
        } else if (codecName.equalsIgnoreCase("qMP4")|| codecName.equalsIgnoreCase("wMP4")) {
            mCodec = (Codec.Type.MPEG4);
        } else if (codecName.equalsIgnoreCase("q264")|| codecName.equalsIgnoreCase("w264")) {
            mCodec = (Codec.Type.H264);
        } else if (codecName.equalsIgnoreCase("264+")|| codecName.equalsIgnoreCase("w64+")) {
            mCodec = (Codec.Type.H264PLUS);
        } else if (codecName.equalsIgnoreCase("q265")|| codecName.equalsIgnoreCase("w265")) {
            mCodec = (Codec.Type.H265);
        } else if (codecName.equalsIgnoreCase("265+")|| codecName.equalsIgnoreCase("w65+")) {
            mCodec = (Codec.Type.H265PLUS);
        } else if (codecName.equalsIgnoreCase("qAV1")|| codecName.equalsIgnoreCase("wAV1")) {
            mCodec = (Codec.Type.AV1);
        } else if (codecName.equalsIgnoreCase("qxPG")) {
            mCodec = (Codec.Type.MXPG);
        } else if (codecName.equalsIgnoreCase("qv6k")) {
            mCodec = (Codec.Type.VIVOTEK);
        } else {
            mCodec = (Codec.Type.UNKNOWN);
        }
        mIsHWDecoder = isHWDecoder;
    }

    /**
     * False unless a constructor with a flag argument passed true.
     */
    public boolean IsHWDecoder() {
        return mIsHWDecoder;
    }

    public Codec.Type getCodec() {
        return mCodec;
    }

    /**
     * The two PLUS types gain a "+" suffix; UNKNOWN, or a null type passed to an enum constructor,
     * falls to the final branch and yields "UNKNOWN".
     */
    public String getDisplayName() {
        if (mCodec == Codec.Type.MJPEG) {
            return "MJPEG";
        } else if (mCodec == Codec.Type.MPEG4) {
            return "MPEG4";
        } else if (mCodec == Codec.Type.H264) {
            return "H264";
        } else if (mCodec == Codec.Type.H264PLUS) {
            return "H264+";
        } else if (mCodec == Codec.Type.H265) {
            return "H265";
        } else if (mCodec == Codec.Type.H265PLUS) {
            return "H265+";
        } else if (mCodec == Codec.Type.AV1) {
            return "AV1";
        } else if (mCodec == Codec.Type.MXPG) {
            return "MXPG";
        } else if (mCodec == Codec.Type.VIVOTEK) {
            return "VIVOTEK";
        } else {
            return "UNKNOWN";
        }
    }
}
